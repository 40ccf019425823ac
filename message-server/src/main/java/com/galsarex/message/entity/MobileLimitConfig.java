/*
 * JPA entity that maps a mobile number to an int status under a database-generated id.
 */
package com.galsarex.message.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

/**
 * 手机号限流配置(已废弃)
 */
@Data
@Entity
public class MobileLimitConfig implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String mobile;

    private int status;
}
