/*
 * Maps the numeric status codes of the Alibaba Cloud email service to named constants that carry
 * readable descriptions.
 */
package com.galsarex.message.common;

import java.util.stream.Stream;

/**
 * 阿里云发送状态定义
 *
 */
public enum AliEmailSendStatus {
    success(0, "成功"),
    no_Host(2,"无效地址"),
    rubbish_email(3, "接收方认为垃圾邮件"),
    fail(4, "失败")
    ;


    private int value;

    private String desc;

    AliEmailSendStatus(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue(){
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Scans the constants in declaration order: fromValue(3) gives rubbish_email, while
     * fromValue(1), which no constant holds, throws a RuntimeException.
     */
    public static AliEmailSendStatus fromValue(int value) throws RuntimeException{
        return Stream.of(AliEmailSendStatus.values()).filter(t->t.getValue() == value).findFirst().orElseThrow(()->new RuntimeException("不存在对应value"));
    }

}
