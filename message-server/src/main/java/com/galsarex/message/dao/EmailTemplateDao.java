package com.galsarex.message.dao;

import com.galsarex.message.entity.EmailTemplate;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * @description: 邮件模板管理
 */
public interface EmailTemplateDao extends JpaRepository<EmailTemplate, Long> {

    /**
     * 查询邮件模板
     *
     * @param templateCode 模板编码
     * @param appId        应用id
     * @return 邮件模板列表
     */
    List<EmailTemplate> findEmailTemplateByTemplateCodeAndAppId(String templateCode, Long appId);

    /**
     * 判断模板存不存在
     *
     * @param appId        应用id
     * @param templateCode 模板编码
     * @return 是否存在
     */
    boolean existsByAppIdAndTemplateCode(Long appId, String templateCode);
}
