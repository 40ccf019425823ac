package com.galsarex.message.common;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 返回状态
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseStatus implements Serializable {

    /**
     * 返回码
     */
    private int code;

    /**
     * 描述
     */
    private String desc;
}
