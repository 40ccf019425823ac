/*
 * Repository for email templates; the finder returns every template matching both code and
 * application id, possibly none.
 */
package com.galsarex.message.dao;

import com.galsarex.message.entity.EmailTemplate;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EmailTemplateDao extends JpaRepository<EmailTemplate, Long> {

	List<EmailTemplate> findEmailTemplateByTemplateCodeAndAppId(String templateCode, Long appId);
}
