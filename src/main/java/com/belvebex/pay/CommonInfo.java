package com.belvebex.pay;

/**
 * The server's commonResponse: its result code and message.
 */
public class CommonInfo {
    public String code;
    public String msg;
}
