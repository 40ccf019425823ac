/*
 * Stores and queries records of sent email through EmailSendRecordDao. insertSendRecord creates
 * the status-1 row that AuthSmtpEmailService later updates; querySendResult pages records with
 * optional email and id filters; saveOrUpdateById merges an incoming record over the stored one.
 * checkLimit counts today's records for an address and logs the count.
 */
package com.galsarex.message.service;

import com.galsarex.message.dao.EmailSendRecordDao;
import com.galsarex.message.entity.EmailSendRecord;
import com.galsarex.message.utils.BeanUtils;

import io.micrometer.core.instrument.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EmailSendRecordService {

    private static final Logger log = LoggerFactory.getLogger(EmailSendRecordService.class);
    
    @Resource
    private EmailSendRecordDao emailSendRecordDao;

	/**
	 * The window runs from local midnight today, inclusive, to midnight tomorrow, exclusive; the
	 * method's result does not depend on the count it logs.
	 */
	public boolean checkLimit(String email) {
        // 时间范围，起-包括，止 -不包括
        Date beginDate = DateUtils.truncate(new Date(), Calendar.DATE);
        Date endDate = DateUtils.addDays(beginDate, 1);
        List<EmailSendRecord> list = emailSendRecordDao.findByEmailAndCreateTimeRange(email, beginDate, endDate);
        log.info("checkLimit.size=={}", list.size());
        return false;
    }

    /**
     * Status 1 marks a record created before the send outcome is known; the remark is set to an
     * empty string when it is null.
     */
    public EmailSendRecord insertSendRecord(String email, String content) {
    	EmailSendRecord emailSendRecord = new EmailSendRecord();
    	emailSendRecord.setEmail(email);
    	emailSendRecord.setContent(content);
        emailSendRecord.setStatus(1);
        emailSendRecord.setCreateTime(new Date());
        emailSendRecord.setUpdateTime(new Date());
        if (Objects.isNull(emailSendRecord.getRemark())) {
            emailSendRecord.setRemark("");
        }
        return emailSendRecordDao.save(emailSendRecord);
    }

    /**
     * Results are sorted by id, newest first.
     */
    public Page<EmailSendRecord> querySendResult(String tenantId, String email, Long id, Integer pageNum, Integer pageSize) {
        Sort sort = new Sort(Sort.Direction.DESC, "id");
        // pageNum is 1-based: pageNum 1 asks for page 0. pageNum below 1 or pageSize below 1 makes
        // PageRequest.of throw IllegalArgumentException.
        PageRequest request = PageRequest.of(pageNum -1, pageSize, sort);// page - 1
        EmailSendRecord emailSendRecord = new EmailSendRecord();
        if (StringUtils.isNotEmpty(email)) {
        	emailSendRecord.setEmail(email);
        }
        if (id != null) {
        	emailSendRecord.setId(id);
        }
        // Unset probe fields stay null and are ignored by the default null handling; status and
        // success are ignored explicitly. The email matches as a substring, the id exactly.
        ExampleMatcher matcher = ExampleMatcher.matching()
                .withIgnorePaths("status", "success")
                .withMatcher("email", ExampleMatcher.GenericPropertyMatchers.contains())
                .withMatcher("id", ExampleMatcher.GenericPropertyMatchers.exact());
        Example<EmailSendRecord> example = Example.of(emailSendRecord, matcher);
        Page<EmailSendRecord> pageList = emailSendRecordDao.findAll(example, (Pageable) request);
        
        return pageList;
    }
    
    public Optional<EmailSendRecord> queryOneRecord(Long id) {
    	Optional<EmailSendRecord> emailSendRecordOptional = emailSendRecordDao.findById(id);
    	return emailSendRecordOptional;
    }

    /**
     * With an id, the stored row must exist or a RuntimeException rolls back the transaction. The
     * old values are copied first and the incoming ones over them, so the saved object starts from
     * the stored state. Without an id, a new row gets the current creation time. Either way the
     * update time is set to now.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdateById(EmailSendRecord emailSendRecord) {
    	EmailSendRecord newEmailSendRecord = new EmailSendRecord();

        if (Objects.nonNull(emailSendRecord.getId())) {
            Optional<EmailSendRecord> emailSendRecordOptional = emailSendRecordDao.findById(emailSendRecord.getId());
            emailSendRecordOptional.orElseThrow(() -> new RuntimeException("id为[" + emailSendRecord.getId() + "]" + "的已发邮件不存在"));
            emailSendRecordOptional.ifPresent(old -> {
            	BeanUtils.copyProperties(old, newEmailSendRecord);
            	BeanUtils.copyProperties(emailSendRecord, newEmailSendRecord);
            });
        } else {
        	BeanUtils.copyProperties(emailSendRecord, newEmailSendRecord);
        	newEmailSendRecord.setCreateTime(new Date());
        }

        newEmailSendRecord.setUpdateTime(new Date());
        emailSendRecordDao.save(newEmailSendRecord);
    }
	
}
