package ru.elraria.toptriptip.russia.data;

import java.io.Serializable;

import ru.elraria.toptriptip.russia.utils.SerializableUtils;

/**
 * The signed-in user, kept in Settings; its token authorises the visit-list calls.
 */
public class UserData implements Serializable {
    private static final long serialVersionUID = SerializableUtils.generateSerialVersionUID(UserData.class);

    private String token;

    public UserData(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
