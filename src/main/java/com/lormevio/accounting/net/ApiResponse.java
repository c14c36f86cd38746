package com.lormevio.accounting.net;

import com.lormevio.accounting.data.JsonObject;

/**
 * The server's reply: {"code":int,"desc":String,"results":T}. code 1 is success. The message is
 * read as getDesc() and getMessage(), the payload as getResult() and getData().
 */
@JsonObject
public class ApiResponse<T> {
    private int code;
    private String desc;
    private T results;

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getMessage() {
        return desc;
    }

    public boolean isSuccess() {
        return code == 1;
    }

    public T getResult() {
        return results;
    }

    public T getData() {
        return results;
    }

    @Override
    public String toString() {
        return "ApiResponse{code=" + code + ", desc='" + desc + "', results=" + results + '}';
    }
}
