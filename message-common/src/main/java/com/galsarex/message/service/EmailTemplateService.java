/*
 * Manages stored email templates, the rows AuthSmtpEmailService looks up by template code and
 * appId. saveOrUpdateById creates a template or merges changes into an existing one inside a
 * transaction, and the other methods pass straight through to EmailTemplateDao.
 */
package com.galsarex.message.service;

import com.galsarex.message.dao.EmailTemplateDao;
import com.galsarex.message.entity.EmailTemplate;
import com.galsarex.message.utils.BeanUtils;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EmailTemplateService {

    @Autowired
    private EmailTemplateDao emailTemplateDao;

    /**
     * An update with an unknown id throws RuntimeException and rolls back. Old values are copied
     * first and the incoming ones over them, then appId is restored from the stored row, so an
     * update can never move a template to another appId. New templates get the current creation
     * time; both paths set the update time to now.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdateById(EmailTemplate emailTemplate) {
    	EmailTemplate newEmailTemplate = new EmailTemplate();

        if (Objects.nonNull(emailTemplate.getId())) {
            Optional<EmailTemplate> emailTemplateOptional = emailTemplateDao.findById(emailTemplate.getId());
            emailTemplateOptional.orElseThrow(() -> new RuntimeException("id为[" + emailTemplate.getId() + "]" + "的模板不存在"));
            emailTemplateOptional.ifPresent(old -> {
            	BeanUtils.copyProperties(old, newEmailTemplate);
            	BeanUtils.copyProperties(emailTemplate, newEmailTemplate);
            	newEmailTemplate.setAppId(old.getAppId()); // 禁止替换appId
            });
        } else {
        	BeanUtils.copyProperties(emailTemplate, newEmailTemplate);
        	newEmailTemplate.setCreateTime(new Date());
        }
        newEmailTemplate.setUpdateTime(new Date());
        emailTemplateDao.save(newEmailTemplate);
    }

	/**
	 * Deletion goes straight to the DAO by id, without first checking that the row exists.
	 */
	public void deleteById(Long id) {
		emailTemplateDao.deleteById(id);
	}

	public Page<EmailTemplate> findAll(Example<EmailTemplate> example, Pageable pageable) {
		return emailTemplateDao.findAll(example, pageable);
	}

	public Optional<EmailTemplate> findById(Long id) {
		return emailTemplateDao.findById(id);
	}

}
