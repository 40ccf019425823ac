package com.galsarex.message.dao;

import com.galsarex.message.entity.SmsSignature;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * In the paged query, a null or empty signature and a null enabled each turn their condition into
 * 1=1. That means they skip the filter instead of matching nothing.
 */
public interface SmsSignatureDao extends JpaRepository<SmsSignature, Long> {

    /**
     * 通过签名内容找签名记录
     *
     * @param signature 签名内容
     * @return 签名记录信息
     */
    Optional<SmsSignature> findBySignature(String signature);

    /**
     * 分页查询短信签名信息
     *
     * @param pageable  分页参数
     * @param signature 签名内容
     * @param enabled   启用/禁用
     * @return 短信签名信息
     */
    @Query(value = "select * from sms_signature where if(?1 !='',signature=?1,1=1) and if(?2 is not null,enabled=?2,1=1)", nativeQuery = true)
    Page<SmsSignature> findBySignatureAndEnabled(Pageable pageable, String signature, Boolean enabled);
}
