/*
 * Lists the two receiver kinds; ReceiveObj stores one of them as its receiverType.
 */
package com.syletec.message.model;

/**
 * 收件人类型
 */
public enum AddressType {
    email,
    user
}
