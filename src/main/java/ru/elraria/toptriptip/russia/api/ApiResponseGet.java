/*
 * Response carrying an array of Data entries. getString puts their text, each followed by a comma,
 * ahead of the parent's text.
 */
package ru.elraria.toptriptip.russia.api;

public class ApiResponseGet extends ApiResponse {
    private Data[] data;

    public Data[] getData() {
        return data;
    }

    public void setData(Data[] data) {
        this.data = data;
    }

    @Override
    public String getString() {
        return getStringData() + super.getString();
    }

    /**
     * With entries a and b this yields "a,b,", and the trailing comma stays.
     */
    public String getStringData() {
        StringBuilder sb = new StringBuilder();
        for (Data d : data) {
            sb.append(d.getString() + ",");
        }

        return sb.toString();
    }
}
