/*
 * JPA entity mapping one tenant to an integer status, keyed by a database-generated identity.
 */
package com.galsarex.message.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

/**
 * 租户限流配置(已废弃)
 */
@Data
@Entity
public class TenantLimitConfig implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tenantId;

    /**
     * A primitive int, so a new instance holds 0 until it is set.
     */
    private int status;
}
