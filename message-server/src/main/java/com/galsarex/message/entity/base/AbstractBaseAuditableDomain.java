/*
 * Mapped superclass whose key and timestamp columns are added to the table of each entity that
 * extends it.
 */
package com.galsarex.message.entity.base;

import io.swagger.annotations.ApiModelProperty;

import java.time.Instant;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * 实体基类：主键及创建、更新时间(由持久化时自动填写)
 */
@Data
@MappedSuperclass
public abstract class AbstractBaseAuditableDomain {

    /**
     * IDENTITY leaves the key to the database, so id stays null until the row is inserted.
     */
    @ApiModelProperty(value = "ID", required = false)
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Hibernate fills this on insert, and updatable = false keeps later updates from overwriting
     * it.
     */
    @ApiModelProperty(value = "创建时间", required = false)
    @CreationTimestamp
    @Column(updatable = false)
    private Instant createTime;

    /**
     * Set by Hibernate on insert and again on every update.
     */
    @ApiModelProperty(value = "更新时间", required = false)
    @UpdateTimestamp
    private Instant updateTime;
}
