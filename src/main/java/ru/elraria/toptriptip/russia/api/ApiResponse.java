package ru.elraria.toptriptip.russia.api;

import java.util.ArrayList;
import java.util.Objects;

import ru.elraria.toptriptip.russia.data.VisitObject;

/**
 * Gson reply of the visit-list calls: a result code, and in the subclasses the lists.
 */
public class ApiResponse {
    private int code;

    public int getCode() {
        return code;
    }

    public String getString() {
        return "code: " + code;
    }

    /**
     * One visit list as the server keeps it. Two lists are equal when all their fields but the
     * items are, so a newer copy of a list does not replace the older one in a set by itself.
     */
    public static class Data {
        private int id;
        private Integer serverId = 0;
        private String name;
        private int app_id;
        private long created;
        private long updated;
        private ArrayList<VisitObject> list_values;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public Integer getServerId() {
            return serverId;
        }

        public void setServerId(Integer serverId) {
            this.serverId = serverId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getApp_id() {
            return app_id;
        }

        public void setApp_id(int app_id) {
            this.app_id = app_id;
        }

        public long getCreated() {
            return created;
        }

        public void setCreated(long created) {
            this.created = created;
        }

        public long getUpdated() {
            return updated;
        }

        public void setUpdated(long updated) {
            this.updated = updated;
        }

        public ArrayList<VisitObject> getList_values() {
            return list_values;
        }

        public void setList_values(ArrayList<VisitObject> list_values) {
            this.list_values = list_values;
        }

        public String getString() {
            return id + " " + serverId + " " + name + " " + app_id + " " + created + " " + updated + " " + list_values;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Data)) return false;
            Data data = (Data) o;
            return id == data.id && app_id == data.app_id && created == data.created && updated == data.updated
                    && Objects.equals(serverId, data.serverId) && Objects.equals(name, data.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, serverId, name, app_id, created, updated);
        }
    }
}
