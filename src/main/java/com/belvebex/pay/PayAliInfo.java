package com.belvebex.pay;

/**
 * The server's aliResponse: the order string that AlPayUtil signs.
 */
public class PayAliInfo {
    public String orderInfo;
}
