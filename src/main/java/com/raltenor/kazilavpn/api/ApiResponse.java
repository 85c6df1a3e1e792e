/*
 * Generic envelope that Gson fills from each API answer; the nested classes are the data of login
 * and credential, with boxed fields so a missing or null JSON value stays null rather than 0 or
 * false.
 */
package com.raltenor.kazilavpn.api;

/**
 * Every API answer: result is "success" or another word such as "error" (the credential call may
 * answer "expired"), message is for the user, data depends on the call.
 */
public class ApiResponse<T> {
    public String result;
    public String message;
    public T data;

    /** The account, as login answers it. */
    public static class Account {
        public Integer user_id;
        public String first_name;
        public String last_name;
        public Boolean premium;
        public Boolean trial;
        public String product_name;
        public String expire_date;
    }

    /** What a connection needs, as serverCredential answers it. */
    public static class Credential {
        public Boolean premium;
        public String vpn_username;
        public String vpn_password;
    }
}
