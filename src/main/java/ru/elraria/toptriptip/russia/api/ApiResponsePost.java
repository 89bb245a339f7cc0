/*
 * Response carrying one Data entry. getString puts its text ahead of the parent's text.
 */
package ru.elraria.toptriptip.russia.api;

public class ApiResponsePost extends ApiResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String getString() {
        return data.getString() + super.getString();
    }
}
