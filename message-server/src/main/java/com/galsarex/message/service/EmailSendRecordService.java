/*
 * Records outgoing emails. A request's recipient list is cut into batches whose comma-joined
 * address string stays within 999 characters, and each batch becomes one CREATED record. Every
 * save goes through saveOrUpdateById, which moves content to object storage when
 * EmailUtils.needOssStorage says so and keeps only the returned file id in the row with a blank
 * content column. It removes the object it replaced only after the row saves. Paged lookup filters
 * by tenant, a substring of the address and an exact id through a query-by-example, newest id
 * first.
 */
package com.galsarex.message.service;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.galsarex.message.common.EmailSendStatus;
import com.galsarex.message.common.EmailUtils;
import com.galsarex.message.common.OssUtils;
import com.galsarex.message.common.TenantConstants;
import com.galsarex.message.dao.EmailSendRecordDao;
import com.galsarex.message.dto.EmailContentDto;
import com.galsarex.message.entity.EmailSendRecord;
import com.galsarex.message.utils.BeanUtils;
import com.galsarex.message.utils.id.IdGenerator;

import io.micrometer.core.instrument.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 邮件发送记录相关接口
 */
@Service
public class EmailSendRecordService {

    private static final Logger log = LoggerFactory.getLogger(EmailSendRecordService.class);

    @Resource
    private EmailSendRecordDao emailSendRecordDao;

    @Autowired
    private OssUtils ossUtils;

    /**
     * Counts the records for the address whose create time falls in today's local-date window and
     * logs that count; the count does not change the returned value, which is false.
     */
    public boolean checkLimit(String email) {
        // Truncating to DAY_OF_MONTH zeroes the time, so at 15:30 on a day beginDate is that day's
        // midnight and endDate is the next midnight, a one-day range.
        Date beginDate = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
        Date endDate = DateUtils.addDays(beginDate, 1);
        List<EmailSendRecord> list = emailSendRecordDao.findByEmailAndCreateTimeRange(email, beginDate, endDate);
        log.info("checkLimit.size=={}", list.size());
        return false;
    }

    /**
     * 分割元素，总长度不超过1000，只返回成功从源列表中删除的元素
     *
     * @param source 源列表
     */
    private static List<String> splitAndRemoveItem(List<String> source) {

        // Null or empty input yields null rather than an empty list.
        if (null == source || source.size() == 0) {
            return null;
        }
        List<String> result = new ArrayList<>();
        // An iterator is used so taken items can be removed from source while walking it; the
        // caller relies on this shrinking to end its loop.
        Iterator<String> it = source.iterator();
        int length = 0;
        while (it.hasNext()) {
            String item = it.next();
            // Each item costs its length plus one for a separator, so the joined string is at most
            // 999 characters: with 300-character items the running sums are 301, 602 and 903, and
            // a fourth would reach 1204, so three are taken and the rest stay in source.
            if (length + item.length() + 1 > 1000) {
                break;
            }
            length += item.length() + 1;
            result.add(item);
            it.remove();
        }

        return result;
    }

    /**
     * 拼接收件人等参数，插入邮件记录表
     */
    public List<EmailSendRecord> insertSendRecords(EmailContentDto emailContentDto) {
        // Drains the DTO's own recipient list into batches; the list must be non-null and ends up
        // empty, since each call removes what it returns.
        List<List<String>> result = Lists.newArrayList();
        while (emailContentDto.getEmailList().size() > 0) {
            List<String> itemList = splitAndRemoveItem(emailContentDto.getEmailList());
            result.add(itemList);
        }
        List<EmailSendRecord> emailSendRecords = Lists.newArrayList();
        // The same DTO is reused for every batch by swapping its recipient list, so after return
        // it holds the last batch; records are inserted one batch at a time in list order.
        for (List<String> stringList : result) {
            emailContentDto.setEmailList(stringList);
            emailSendRecords.add(insertSendRecord(emailContentDto));
        }
        return emailSendRecords;
    }

    /**
     * 插入邮件记录
     *
     * @return emailSendRecord
     */
    public EmailSendRecord insertSendRecord(EmailContentDto emailContentDto) {
        EmailSendRecord emailSendRecord = new EmailSendRecord();
        // A null or empty list leaves the email field unset.
        if (!CollectionUtils.isEmpty(emailContentDto.getEmailList())) {
            // 收件人地址（多地址使用逗号分隔）
            emailSendRecord.setEmail(Joiner.on(",").join(emailContentDto.getEmailList()));
        }

        // 邮件内容
        emailSendRecord.setContent(emailContentDto.getContent());

        // 状态
        emailSendRecord.setStatus(EmailSendStatus.CREATED);

        // These timestamps are set again by the insert branch of saveOrUpdateById, because no id
        // is set here.
        emailSendRecord.setCreateTime(new Date());
        emailSendRecord.setUpdateTime(new Date());

        // The record is new, so this stores an empty remark; remark, sender name and subject are
        // saved as empty strings rather than null.
        emailSendRecord.setRemark(emailSendRecord.getRemark() == null ? "" : emailSendRecord.getRemark());
        emailSendRecord.setSenderName(emailContentDto.getSenderName() == null ? "" : emailContentDto.getSenderName());
        emailSendRecord.setSubject(emailContentDto.getSubject() == null ? "" : emailContentDto.getSubject());
        emailSendRecord.setAppId(emailContentDto.getAppId());
        emailSendRecord.setTenantId(emailContentDto.getTenantId());
        emailSendRecord.setOutId(emailContentDto.getOutId());

        // 邮件附件
        if (!CollectionUtils.isEmpty(emailContentDto.getAttachments())) {
            // Attachments are stored as a JSON array string, and no attachments are stored as an
            // empty string, not null.
            String attachmentsJson = JSON.toJSONString(emailContentDto.getAttachments());
            emailSendRecord.setEmailAttachments(attachmentsJson);
        } else {
            emailSendRecord.setEmailAttachments("");
        }

        // No id is set, so this always takes the insert path.
        return saveOrUpdateById(emailSendRecord);
    }

    /**
     * 根据条件分页查询邮件记录，并根据id降序排
     */
    public Page<EmailSendRecord> querySendResult(String tenantId, String email, Long id, Integer pageNum, Integer pageSize) {
        // pageNum is one-based: pageNum 1 with pageSize 20 asks for the first 20 rows in
        // id-descending order.
        Sort sort = Sort.by(Sort.Direction.DESC, "id");
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize, sort);

        EmailSendRecord emailSendRecord = new EmailSendRecord();
        // A parsed tenant of 0 means no tenant filter; any other value restricts matches to that
        // tenant's rows.
        Long tenant = TenantConstants.parseTenantId(tenantId);
        if (tenant != 0) {
            emailSendRecord.setTenantId(tenant);
        }
        if (StringUtils.isNotEmpty(email)) {
            emailSendRecord.setEmail(email);
        }
        if (id != null) {
            emailSendRecord.setId(id);
        }

        // Example matching skips null properties by default, so only the fields set above filter;
        // status and success are ignored by path, email matches as a substring and id matches
        // exactly.
        ExampleMatcher matcher = ExampleMatcher.matching()
                .withIgnorePaths("status", "success")
                .withMatcher("email", ExampleMatcher.GenericPropertyMatchers.contains())
                .withMatcher("id", ExampleMatcher.GenericPropertyMatchers.exact());
        Example<EmailSendRecord> example = Example.of(emailSendRecord, matcher);
        return emailSendRecordDao.findAll(example, pageable);
    }

    public Optional<EmailSendRecord> queryOneRecord(Long id) {
        return emailSendRecordDao.findById(id);
    }

    @Transactional(rollbackFor = Exception.class)
    public EmailSendRecord saveOrUpdateById(EmailSendRecord emailSendRecord) {
        // Tenant and the storage decision come from the argument, not from the merged record, so
        // an update decides from the content it was given.
        Long tenantId = emailSendRecord.getTenantId();
        boolean isNeedOss = EmailUtils.needOssStorage(emailSendRecord.getContent());
        EmailSendRecord newEmailSendRecord = new EmailSendRecord();
        Long oldFileId = 0L;
        // With an id, the stored row must exist or this throws. Its values are copied first and
        // the argument's over them, and its file id is kept so the old object can be removed after
        // the save.
        if (Objects.nonNull(emailSendRecord.getId())) {
            Optional<EmailSendRecord> emailSendRecordOptional = emailSendRecordDao.findById(emailSendRecord.getId());
            EmailSendRecord old = emailSendRecordOptional.orElseThrow(() -> new RuntimeException("id为[" + emailSendRecord.getId() + "]" + "的已发邮件不存在"));
            BeanUtils.copyProperties(old, newEmailSendRecord);
            BeanUtils.copyProperties(emailSendRecord, newEmailSendRecord);
            newEmailSendRecord.setUpdateTime(new Date());
            oldFileId = old.getFileId();
        } else {
            BeanUtils.copyProperties(emailSendRecord, newEmailSendRecord);
            newEmailSendRecord.setCreateTime(new Date());
            newEmailSendRecord.setUpdateTime(new Date());
        }

        Long currentFileId = 0L;
        // Content that needs storage is uploaded under a path built from the tenant and a
        // timestamp id; the row then keeps the returned file id and a blank content.
        if (isNeedOss) {
            String content = newEmailSendRecord.getContent();
            String uuid = String.valueOf(IdGenerator.generateTimestampId());
            String filePath = ossUtils.createPath(emailSendRecord.getTenantId(), uuid);
            currentFileId = ossUtils.uploadData(content, emailSendRecord.getTenantId(), filePath);
            newEmailSendRecord.setContent("");
        }
        // A file id of 0 marks content held inline, so an update that no longer needs storage
        // clears any earlier file id.
        newEmailSendRecord.setFileId(currentFileId);

        try {
            emailSendRecordDao.save(newEmailSendRecord);
            // The old object is removed only after the new row is saved, so a save that throws
            // leaves the previous object in place.
            if (oldFileId > 0) {
                ossUtils.deleteObject(tenantId, oldFileId);
            }
            return newEmailSendRecord;
        } catch (Exception e) {
            // On failure the object uploaded in this call is deleted so it is not left without a
            // row, and then the error is rethrown.
            if (currentFileId > 0) {
                ossUtils.deleteObject(tenantId, currentFileId);
            }
            log.error("EmailTemplateService-saveOrUpdateById:{}", e);
            throw new RuntimeException(e);
        }
    }

}
