/*
 * Sends HTML email through an authenticated SMTP server set by configuration, and records each
 * delivery in a send-record store. sendCode stores a fresh verification code and passes it on as a
 * template prop. sendContent resolves a template, taken from the database or from OSS when the
 * template has a file id, then fills its ${...} placeholders, subject and sender name. sendEmails
 * fetches or creates the send records and calls send once per record. send builds the MIME message
 * with optional URL attachments, counts it in Micrometer, delivers it and saves the outcome on the
 * record; when an async task id is given, it also writes the outcome to Redis for ten minutes.
 */
package com.galsarex.message.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.galsarex.message.common.EmailSendStatus;
import com.galsarex.message.common.OssUtils;
import com.galsarex.message.common.ResponseCode;
import com.galsarex.message.dao.EmailSendRecordDao;
import com.galsarex.message.dao.EmailTemplateDao;
import com.galsarex.message.dto.EmailAuthCodeEntity;
import com.galsarex.message.dto.EmailContentDto;
import com.galsarex.message.entity.EmailSendRecord;
import com.galsarex.message.entity.EmailTemplate;
import com.galsarex.message.exception.MessageCenterException;
import com.galsarex.message.utils.FilePathUtils;
import com.galsarex.message.utils.SmsCodeUtils;
import com.syletec.message.model.EmailAttachment;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.URLDataSource;
import javax.annotation.Resource;
import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AuthSmtpEmailService {

    private static final Logger log = LoggerFactory.getLogger(AuthSmtpEmailService.class);

    /**
     * Prefix of the Redis key that reports an async task's result.
     */
    @Value("${spring.application.name}")
    public String appName;

    @Resource
    private RedisTemplate<String, String> redisTemplate;

    @Value("${ali.email.host}")
    private String ALIDM_SMTP_HOST;

    @Value("${ali.email.port}")
    private String ALIDM_SMTP_PORT;

    @Value("${ali.email.accountname}")
    private String ALIDM_SMTP_ACCOUNTNAME;

    @Value("${ali.email.password}")
    private String ALIDM_SMTP_PASSWORD;

    /**
     * Appended after '#' to the record id in the X-Notify-Message-ID header.
     */
    @Value("${ali.email.profile}")
    private String ALIDM_ACTIVE_PROFILE;

    @Resource
    private EmailSendRecordDao emailSendRecordDao;

    @Resource
    private EmailSendRecordService emailSendRecordService;

    @Resource
    private EmailAuthCodeCheckService emailAuthCodeCheckService;

    @Resource
    private EmailTemplateDao emailTemplateDao;

    @Autowired
    private OssUtils ossUtils;

    /**
     * 发送邮件验证码
     */
    public boolean sendCode(EmailAuthCodeEntity emailAuthCodeEntity) {
        // The code is saved to Redis before sending, so it stays valid until it expires even if
        // delivery fails. The subject is always set here (a default when blank), so a template's
        // own subject never replaces it for code emails.
        EmailContentDto emailContentDto = new EmailContentDto();

        String code = SmsCodeUtils.generate();
        emailAuthCodeCheckService.saveCode(emailAuthCodeEntity.getMsgId(), emailAuthCodeEntity.getEmail(), code, emailAuthCodeEntity.getExpireTime()) ;
        emailContentDto.setEmailList(Lists.newArrayList(emailAuthCodeEntity.getEmail()));
        emailContentDto.setSubject(StringUtils.isNotBlank(emailAuthCodeEntity.getSubject()) ? emailAuthCodeEntity.getSubject() : "【重要】示例平台安全验证");
        emailContentDto.setAppId(emailAuthCodeEntity.getAppId());
        emailContentDto.setTenantId(emailAuthCodeEntity.getTenantId());
        emailContentDto.setOutId(emailAuthCodeEntity.getOutId());
        emailContentDto.setTemplateCode(emailAuthCodeEntity.getTemplateCode());

        Map<String, String> props = Maps.newHashMap();
        props.put("code", code);
        emailContentDto.setProps(props);
        return sendContent(emailContentDto);
    }

    /**
     * Replaces every "${key}" in the template with that key's value; for example, "Your code:
     * ${code}" with {code=482913} gives "Your code: 482913". Placeholders with no key in the map
     * stay as they are. A null value makes String.replace throw a NullPointerException. Keys are
     * visited in map order, so a value that itself contains "${other}" may or may not be
     * substituted.
     */
    public static String getMailText(Map<String, String> map, String htmlTemplate) {
        String htmlText = htmlTemplate;
        // 拿到要替换的参数名
        Set<String> keys = map.keySet();
        // 拿到迭代器
        Iterator<String> it = keys.iterator();

        while (it.hasNext()) {
            // 代表模板上面要被替换的内容
            String key = it.next();
            htmlText = htmlText.replace("${" + key + "}", map.get(key));
        }
        return htmlText;
    }

    /**
     * 发送邮件内容
     */
    public boolean sendContent(EmailContentDto emailContentDto) {
        // A DTO with an id resends an existing record, so template resolution is skipped and the
        // content is used as supplied.
        if (emailContentDto.getId() != null) {
            return sendEmails(emailContentDto);
        }

        // Without a template code, the DTO's own content, subject and sender name are sent
        // unchanged.
        if(StringUtils.isNotBlank(emailContentDto.getTemplateCode())) {
            if (Objects.isNull(emailContentDto.getAppId())) {
                // A missing app id is looked up as app 0.
                emailContentDto.setAppId(0L);
            }

            if (StringUtils.isNotBlank(emailContentDto.getTemplateCode())) {
                EmailTemplate emailTemplate = getTemplateContentByCode(emailContentDto.getTemplateCode(), emailContentDto.getAppId());
                if (Objects.isNull(emailTemplate)) {
                    log.error("未查询到对应模板templateCode:{}",emailContentDto.getTemplateCode());
                    return false;
                }

                String content = emailTemplate.getTemplateContent();
                // A positive file id means the template body is stored in OSS under the DTO's
                // tenant; the fetched text replaces the database content. A failed fetch returns
                // false before any send record is created.
                if(emailTemplate.getFileId()>0){

                    try {
                        content=ossUtils.queryDataFromOss(emailContentDto.getTenantId(),emailTemplate.getFileId());
                    } catch (IOException e) {
                        log.error("",e);
                        return false;
                    }
                }

                if (Objects.nonNull(emailContentDto.getProps())) {
                    content = getMailText(emailContentDto.getProps(), content);
                }
                emailContentDto.setContent(content);


                // Subject and sender name from the template are only defaults; non-blank values
                // already on the DTO win.
                if (StringUtils.isNotBlank(emailTemplate.getSubject()) && StringUtils.isBlank(emailContentDto.getSubject())) {
                    emailContentDto.setSubject(emailTemplate.getSubject());
                }

                if (StringUtils.isNotBlank(emailTemplate.getSenderName()) && StringUtils.isBlank(emailContentDto.getSenderName())) {
                    emailContentDto.setSenderName(emailTemplate.getSenderName());
                }
            }
        }
        return sendEmails(emailContentDto);
    }

    /**
     * Returns true only if every record was sent. With an id, a missing record throws
     * MessageCenterException instead of returning false.
     */
    private boolean sendEmails(EmailContentDto emailContentDto) {
        List<EmailSendRecord> emailSendRecords = Lists.newArrayList();
        if (Objects.nonNull(emailContentDto.getId())) {
            EmailSendRecord emailSendRecord = emailSendRecordService.queryOneRecord(emailContentDto.getId()).orElseThrow(() -> new MessageCenterException(ResponseCode.FAIL.getCode(), "没有找到ID:" + emailContentDto.getId() + " 对应的已发送邮件"));
            emailSendRecords.add(emailSendRecord);
        } else {
            emailSendRecords = emailSendRecordService.insertSendRecords(emailContentDto);
        }

        boolean sent = true;
        for (EmailSendRecord record : emailSendRecords) {
            // send is called before && so that each record is attempted even after an earlier
            // failure; reversing the operands would skip the rest once one fails.
            sent = send(emailContentDto, record) && sent;
        }
        return sent;
    }


    /**
     * Sends one record's email. It returns false instead of throwing on any error, including bad
     * addresses and unreachable attachment URLs, and always saves the record's final status.
     */
    private boolean send(EmailContentDto emailContentDto, EmailSendRecord emailSendRecord) {


        // A new session is built per message; the authenticator reads the account name and
        // password back from these same properties.
        Properties props = new Properties();
       // 开启SMTP验证
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.host", ALIDM_SMTP_HOST);
        props.put("mail.smtp.port", ALIDM_SMTP_PORT);
        props.put("mail.user", ALIDM_SMTP_ACCOUNTNAME);
        props.put("mail.password", ALIDM_SMTP_PASSWORD);
        // 构建授权信息，用于进行SMTP进行身份验证
        Authenticator authenticator = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                // 用户名、密码
                String userName = props.getProperty("mail.user");
                String password = props.getProperty("mail.password");
                return new PasswordAuthentication(userName, password);
            }
        };
        // 使用环境属性和授权信息，创建邮件会话
        Session mailSession = Session.getInstance(props, authenticator);
        // 创建邮件消息
        MimeMessage message = new MimeMessage(mailSession) {
        };
        try {
            if(StringUtils.isBlank(emailContentDto.getSenderName())) {
                // This writes the default into the shared DTO, so later records in the same batch
                // see it as already set.
                emailContentDto.setSenderName("示例平台");
            }
            // 设置发件人
            InternetAddress from = new InternetAddress(ALIDM_SMTP_ACCOUNTNAME ,emailContentDto.getSenderName());


            message.setHeader("X-Notify-Message-ID", emailSendRecord.getId() + "#" + ALIDM_ACTIVE_PROFILE);
            message.setFrom(from);
            // 设置收件人
            String toList = emailSendRecord.getEmail();
            // The record's email field may be a comma-separated list; parse turns it into one
            // address per entry, and each address becomes a TO recipient.
            InternetAddress[] iaToList = InternetAddress.parse(toList);
            message.setRecipients(MimeMessage.RecipientType.TO, iaToList);
            // 设置邮件标题
            message.setSubject(emailContentDto.getSubject());
            //一个包含 信件本文 之 信息 Message 的 BodyPart 实作
            MimeBodyPart text = new MimeBodyPart();
            // 设置邮件的文本内容
            text.setContent(emailContentDto.getContent(), "text/html;charset=UTF-8");
            // 包含一个或更多 "BodyPart" 本文 Message 物件之 Multipart 实作。
            MimeMultipart multipart = new MimeMultipart("mixed");
            // 将纯文本内容与附件设置成一个混合关系的组合体
            multipart.addBodyPart(text);

            List<EmailAttachment> attachments=emailContentDto.getAttachments();
            if(!CollectionUtils.isEmpty(attachments)) {
                for (EmailAttachment attachment:attachments) {
                    // URLDataSource reads the attachment from the URL while the message is being
                    // sent, so a bad URL fails the whole send.
                    URL url = new URL(attachment.getFileUrl());
                    MimeBodyPart part = new MimeBodyPart();
                    part.setDataHandler(new DataHandler(new URLDataSource(url)));
                    String name = attachment.getDisplayName();
                    // A blank display name falls back to the file name from the URL. A name
                    // without a dot gets the URL's suffix added, so for example a display name
                    // "report" with a URL ending in ".pdf" takes that suffix.
                    if (StringUtils.isBlank(name)) {
                        name = FilePathUtils.getFileName(attachment.getFileUrl());
                    } else if(!name.contains(".")) {

                        name = name + FilePathUtils.getFileNameSuffix(attachment.getFileUrl());
                    }
                    // Encodes non-ASCII names for the MIME header, then strips CR and LF so the
                    // file name stays one header line.
                    String fileName = MimeUtility.encodeText(name);
                    fileName = fileName.replace("\r", "").replace("\n", "");
                    part.setFileName(fileName);
                    multipart.addBodyPart(part);
                }
            }
            // 将 "BodyParts" 设置为即将发出的消息体的内容
            message.setContent(multipart);
            // Incremented before Transport.send, so the counter counts attempts, failed ones
            // included.
            Counter requestCounter = Metrics.counter("tower.message.job.email.total", "appId", emailContentDto.getAppId() + "", "tenantId", emailContentDto.getTenantId() + "", "mailSmtpHost", ALIDM_SMTP_HOST, "templateCode", emailContentDto.getTemplateCode() == null ? "" : emailContentDto.getTemplateCode(), "mailUser", ALIDM_SMTP_ACCOUNTNAME);
            requestCounter.increment();
            // 发送邮件
            log.info("Sending email by aliyun");
            Transport.send(message);
            log.info("Sent email by aliyun");

            emailSendRecord.setStatus(EmailSendStatus.SEND_SUCCESS);
            emailSendRecord.setUpdateTime(new Date());
            // A null attachments field is stored as an empty string.
            if(emailSendRecord.getEmailAttachments() ==null){
                emailSendRecord.setEmailAttachments("");
            }
            emailSendRecordDao.save(emailSendRecord);
            if (StringUtils.isNotEmpty(emailContentDto.getAsyncTaskId())) {
                // Key format is appName:sendEmailContent:asyncTaskId; a poller reads "OK" on
                // success, or the exception message on failure.
                String key = appName + ":" + "sendEmailContent" + ":" + emailContentDto.getAsyncTaskId();
                redisTemplate.opsForValue().set(key, "OK", 10, TimeUnit.MINUTES);
            }
            return true;
        } catch (Exception e) {
            log.error("Failed to send email by aliyun", e);
            emailSendRecord.setStatus(EmailSendStatus.SEND_FAIL);
            // Keeps at most the first 250 characters of the trimmed stack trace.
            emailSendRecord.setErrMsg(StringUtils.substring(StringUtils.trimToEmpty(ExceptionUtils.getStackTrace(e)), 0, 250));
            emailSendRecord.setUpdateTime(new Date());
            emailSendRecordDao.save(emailSendRecord);
            if (StringUtils.isNotEmpty(emailContentDto.getAsyncTaskId())) {
                String key = appName + ":" + "sendEmailContent" + ":" + emailContentDto.getAsyncTaskId();
                redisTemplate.opsForValue().set(key, e.getMessage(), 10, TimeUnit.MINUTES);
            }
            return false;
        }
    }

    /**
     * The code is trimmed before lookup. When more than one template matches, the first row
     * returned is used; no match gives null.
     */
    private EmailTemplate getTemplateContentByCode(String templateCode, Long appId) {
       if (StringUtils.isBlank(templateCode)) {
           return null;
       }

       List<EmailTemplate> list =emailTemplateDao.findEmailTemplateByTemplateCodeAndAppId(templateCode.trim(),appId);
       if (list == null || list.isEmpty()) {
           return null;
       }

       return list.get(0);
    }

    /**
     * 拼接邮箱账号列表，每个账号以逗号分隔
     * @param emailList 邮箱账号列表
     */
    private static String getMailList(List<String> emailList) {
        assert emailList != null;
        StringBuilder toList = new StringBuilder();
        int length = emailList.size();
        if (length < 2)
            toList.append(emailList.get(0));
        else {
            for (int i = 0; i < emailList.size(); i++) {
                toList.append(emailList.get(i));
                if (i != emailList.size() - 1) {
                    toList.append(",");
                }
            }
        }
        return toList.toString();
    }

}
