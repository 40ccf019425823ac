/*
 * Saves, deletes and reads email templates whose body may live in object storage instead of the
 * table. Saving follows the same pattern as email records: it merges over the stored row on
 * update, uploads the body when EmailUtils.needOssStorage asks for it and keeps only the file id.
 * It then removes the previous object after the row saves, or the new object if the save fails.
 * Reading by id puts the stored body back into the entity, and deleting removes the row and then
 * its object.
 */
package com.galsarex.message.service;

import com.galsarex.message.common.EmailUtils;
import com.galsarex.message.common.OssUtils;
import com.galsarex.message.dao.EmailTemplateDao;
import com.galsarex.message.entity.EmailTemplate;
import com.galsarex.message.utils.BeanUtils;
import com.galsarex.message.utils.id.IdGenerator;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EmailTemplateService {

    private static final Logger log = LoggerFactory.getLogger(EmailTemplateService.class);

    @Autowired
    private EmailTemplateDao emailTemplateDao;

    @Autowired
    private OssUtils ossUtils;

    /**
     * The tenantId argument selects the storage location for the upload and the deletes; the
     * template's own tenant is not consulted.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdateById(Long tenantId, EmailTemplate emailTemplate) {
        boolean isNeedOss = EmailUtils.needOssStorage(emailTemplate.getTemplateContent());
        EmailTemplate newEmailTemplate = new EmailTemplate();
        Long oldFileId = 0L;
        if (Objects.nonNull(emailTemplate.getId())) {
            Optional<EmailTemplate> emailTemplateOptional = emailTemplateDao.findById(emailTemplate.getId());
            EmailTemplate old = emailTemplateOptional.orElseThrow(() -> new RuntimeException("id为[" + emailTemplate.getId() + "]" + "的模板不存在"));
            BeanUtils.copyProperties(old, newEmailTemplate);
            BeanUtils.copyProperties(emailTemplate, newEmailTemplate);
            // appId always comes from the stored template, so an update cannot move a template to
            // another app.
            newEmailTemplate.setAppId(old.getAppId());
            newEmailTemplate.setUpdateTime(new Date());
            oldFileId = old.getFileId();
        } else {
            BeanUtils.copyProperties(emailTemplate, newEmailTemplate);
            newEmailTemplate.setCreateTime(new Date());
            newEmailTemplate.setUpdateTime(new Date());
        }

        Long currentFileId = 0L;
        if (isNeedOss) {
            String content = newEmailTemplate.getTemplateContent();
            String uuid = String.valueOf(IdGenerator.generateTimestampId());
            // Here the timestamp id itself is passed as the storage path, unlike email records,
            // which build a path from the tenant.
            currentFileId = ossUtils.uploadData(content, tenantId, uuid);
            newEmailTemplate.setTemplateContent("");
        }
        newEmailTemplate.setFileId(currentFileId);

        try {
            emailTemplateDao.save(newEmailTemplate);
            if (oldFileId > 0) {
                ossUtils.deleteObject(tenantId, oldFileId);
            }
        } catch (Exception e) {
            log.error("EmailTemplateService-saveOrUpdateById:{}", e);
            if (currentFileId > 0) {
                ossUtils.deleteObject(tenantId, currentFileId);
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing id throws before anything is removed; otherwise the row is deleted first and its
     * object after.
     */
    public void deleteById(Long tenantId, Long id) {
        Optional<EmailTemplate> emailTemplateOptional = emailTemplateDao.findById(id);
        EmailTemplate emailTemplate = emailTemplateOptional.orElseThrow(() -> new RuntimeException("id为[" + id + "]" + "的模板不存在"));
        emailTemplateDao.deleteById(id);
        if (emailTemplate.getFileId() > 0) {
            ossUtils.deleteObject(tenantId, emailTemplate.getFileId());
        }
    }

    /**
     * Passes the example and page straight to the DAO, and no body is loaded from storage, so
     * stored templates come back with blank content.
     */
    public Page<EmailTemplate> findAll(Example<EmailTemplate> example, Pageable pageable) {
        return emailTemplateDao.findAll(example, pageable);
    }

    public EmailTemplate findById(Long tenantId, Long id) {
        Optional<EmailTemplate> emailTemplateOptional = emailTemplateDao.findById(id);
        EmailTemplate emailTemplate = emailTemplateOptional.orElseThrow(() -> new RuntimeException("id为[" + id + "]" + "的模板不存在"));
        // A positive file id means the column was blanked on save, so the body is fetched from
        // storage and set on the returned entity; an IOException becomes a RuntimeException.
        if(Objects.nonNull(emailTemplate.getFileId()) && emailTemplate.getFileId() > 0) {
            try {
                emailTemplate.setTemplateContent(ossUtils.queryDataFromOss(tenantId, emailTemplate.getFileId()));
            } catch (IOException e) {
                log.error("EmailTemplateService-findById:{}", e);
                throw new RuntimeException(e);
            }
        }

        return emailTemplate;
    }

}
