/*
 * Sends HTML email over authenticated SMTP and keeps a send record for each attempt. sendCode
 * makes a verification code, stores it through EmailAuthCodeCheckService and passes a request to
 * sendContent. When a template code is given, sendContent fills the body, subject and sender name
 * from a stored template, then calls sendEmail. sendEmail saves a record with status 1 before
 * building the message and ends with status 2 on success or 3 on any exception. A mock value of
 * "true" skips the real SMTP send but still records success.
 */
package com.galsarex.message.service;

import com.google.common.collect.Maps;
import com.galsarex.message.dao.EmailSendRecordDao;
import com.galsarex.message.dao.EmailTemplateDao;
import com.galsarex.message.dto.EmailAuthCodeEntity;
import com.galsarex.message.entity.EmailSendRecord;
import com.galsarex.message.entity.EmailTemplate;
import com.galsarex.message.utils.FilePathUtils;
import com.galsarex.message.utils.SmsCodeUtils;
import com.syletec.message.model.EmailAttachment;
import com.syletec.message.model.EmailContentReq;

import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AuthSmtpEmailService {

    private static final Logger log = LoggerFactory.getLogger(AuthSmtpEmailService.class);

    /**
     * Compared with the exact string "true"; any other value, including "TRUE" or an empty one,
     * makes sendEmail call Transport.send.
     */
    @Value("${mock}")
    private String mock;

    /**
     * Host, port, account and password feed the SMTP session; the account name is also used as the
     * From address.
     */
    @Value("${ali.email.host}")
    private String ALIDM_SMTP_HOST;

    @Value("${ali.email.port}")
    private String ALIDM_SMTP_PORT;

    @Value("${ali.email.accountname}")
    private String ALIDM_SMTP_ACCOUNTNAME;

    @Value("${ali.email.password}")
    private String ALIDM_SMTP_PASSWORD;

    @Resource
    private EmailSendRecordDao emailSendRecordDao;

    @Resource
    private EmailSendRecordService emailSendRecordService;

    @Resource
    private EmailAuthCodeCheckService emailAuthCodeCheckService;

    @Resource
    private EmailTemplateDao emailTemplateDao;

    /**
     * The code is stored before the mail goes out, so it stays checkable until it expires even if
     * sending fails. The subject is set here, so a template subject never replaces it on this
     * path, and the template needs a ${code} placeholder for the code to appear in the body.
     */
    public boolean sendCode(EmailAuthCodeEntity emailAuthCodeEntity) {
        EmailContentReq emailContentReq = new EmailContentReq();
        String code = SmsCodeUtils.generate();
        emailAuthCodeCheckService.saveCode(emailAuthCodeEntity.getMsgId(), emailAuthCodeEntity.getEmail(), code, emailAuthCodeEntity.getExpireTime());
        emailContentReq.setEmail(emailAuthCodeEntity.getEmail());
        emailContentReq.setSubject("【重要】示例平台安全验证");
        emailContentReq.setAppId(emailAuthCodeEntity.getAppId());
        emailContentReq.setTemplateCode(emailAuthCodeEntity.getTemplateCode());
        Map<String, String> props = Maps.newHashMap();
        props.put("code", code);
        emailContentReq.setProps(props);
        return sendContent(emailContentReq);
    }

    /**
     * Replaces every "${key}" in the template with the map's value; e.g. "Your code: ${code}" with
     * {code=123456} gives "Your code: 123456". Placeholders with no matching key are left as they
     * are. Keys are applied in HashMap order, so a value that itself contains "${other}" may or
     * may not be expanded.
     */
    public static String getMailText(Map<String, String> map, String htmlTemplate) {
        String htmlText = htmlTemplate;
        Set<String> keys = map.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Every value must be non-null, since String.replace rejects a null replacement.
            htmlText = htmlText.replace("${" + key + "}", map.get(key));
        }
        return htmlText;
    }

    /**
     * Without a template code the request's own content, subject and sender name go to sendEmail
     * unchanged.
     */
    public boolean sendContent(EmailContentReq emailContentReq) {
        if (StringUtils.isNotBlank(emailContentReq.getTemplateCode())) {
            // A missing appId becomes 0 for the lookup, so templates stored under appId 0 serve
            // callers that give none.
            if (Objects.isNull(emailContentReq.getAppId())) {
                emailContentReq.setAppId(0L);
            }
            if (StringUtils.isNotBlank(emailContentReq.getTemplateCode())) {
                EmailTemplate emailTemplate = getTemplateContentByCode(emailContentReq.getTemplateCode(), emailContentReq.getAppId());
                if (Objects.isNull(emailTemplate)) {
                    log.error("未查询到对应模板templateCode:{}", emailContentReq.getTemplateCode());
                    // A record is still written, with the request's existing content, but
                    // sendEmail is never reached, so this record keeps status 1 and the method
                    // returns false.
                    emailSendRecordService.insertSendRecord(emailContentReq.getEmail(), emailContentReq.getContent());
                    return false;
                }
                String content = emailTemplate.getTemplateContent();
                if (Objects.nonNull(emailContentReq.getProps())) {
                    content = getMailText(emailContentReq.getProps(), content);
                }
                emailContentReq.setContent(content);

                // Values already set on the request take priority; the template only fills a blank
                // subject or sender name.
                if (StringUtils.isNotBlank(emailTemplate.getSubject()) && StringUtils.isBlank(emailContentReq.getSubject())) {
                    emailContentReq.setSubject(emailTemplate.getSubject());
                }

                if (StringUtils.isNotBlank(emailTemplate.getSenderName()) && StringUtils.isBlank(emailContentReq.getSenderName())) {
                    emailContentReq.setSenderName(emailTemplate.getSenderName());
                }
            }
        }
        return sendEmail(emailContentReq);
    }

    /**
     * The record is saved first so that its generated id can go into the message header; the same
     * record is then updated to status 2 or 3 and saved again through the DAO.
     */
    public boolean sendEmail(EmailContentReq emailContentReq) {
        EmailSendRecord emailSendRecord = emailSendRecordService.insertSendRecord(emailContentReq.getEmail(), emailContentReq.getContent());
        Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.host", ALIDM_SMTP_HOST);
        props.put("mail.smtp.port", ALIDM_SMTP_PORT);
        // 发件人的账号
        props.put("mail.user", ALIDM_SMTP_ACCOUNTNAME);
        // 发件人的密码
        props.put("mail.password", ALIDM_SMTP_PASSWORD);
        // 构建授权信息，用于进行SMTP进行身份验证
        Authenticator authenticator = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // 用户名、密码
                String userName = props.getProperty("mail.user");
                String password = props.getProperty("mail.password");
                return new PasswordAuthentication(userName, password);
            }
        };

        // 使用环境属性和授权信息，创建邮件会话
        Session mailSession = Session.getInstance(props, authenticator);

        // 创建邮件消息 传入Session对象
        MimeMessage message = new MimeMessage(mailSession) {
        };

        try {
            // 设置发件人--含有昵称
            if (StringUtils.isBlank(emailContentReq.getSenderName())) {
            	// The default sender name is written back onto the caller's request object.
            	emailContentReq.setSenderName("示例");
            }
            // The two-argument InternetAddress constructor can throw UnsupportedEncodingException,
            // which is handled by the catch below.
            InternetAddress from = new InternetAddress(ALIDM_SMTP_ACCOUNTNAME, emailContentReq.getSenderName());
            // The header carries the send record id, tying the outgoing message to its database
            // row.
            message.setHeader("X-Notify-Message-ID", emailSendRecord.getId() + "");  // 自定义报文头

            message.setFrom(from);

            // 设置收件人
            InternetAddress to = new InternetAddress(emailContentReq.getEmail());

            message.setRecipient(MimeMessage.RecipientType.TO, to);

            // 设置邮件主题
            message.setSubject(emailContentReq.getSubject());
            // 正文
            MimeBodyPart text = new MimeBodyPart();
            text.setContent(emailContentReq.getContent(), "text/html;charset=UTF-8");

            // "mixed" puts the HTML body first and each attachment after it as a separate part.
            MimeMultipart multipart = new MimeMultipart("mixed");
            multipart.addBodyPart(text);

            List<EmailAttachment> attachments = emailContentReq.getAttachments();
            if (!CollectionUtils.isEmpty(attachments)) {
                for (EmailAttachment email : attachments) {
                    // A malformed file URL throws here and aborts the whole message, ending in
                    // status 3.
                    URL url = new URL(email.getFileUrl());
                    MimeBodyPart part = new MimeBodyPart();
                    part.setDataHandler(new DataHandler(new URLDataSource(url)));
                    String name = email.getDisplayName();
                    // A blank display name falls back to the URL's file name; a name with no dot
                    // gets the URL's suffix appended. For example "report" with a URL ending in
                    // a.pdf takes its suffix from FilePathUtils.getFileNameSuffix.
                    if (StringUtils.isBlank(name)) {
                        name = FilePathUtils.getFileName(email.getFileUrl());
                    } else if (!name.contains(".")) {
                        name = name + FilePathUtils.getFileNameSuffix(email.getFileUrl());
                    }
                    // encodeText makes non-ASCII file names fit a MIME header.
                    part.setFileName(MimeUtility.encodeText(name));
                    multipart.addBodyPart(part);
                }
            }

            message.setContent(multipart);

            if ("true".equals(mock)) {
                log.info("mock发送邮件");
            } else {
                log.info("发送邮件");
                Transport.send(message);
            }

            // Status 2 is set in mock mode too, so mocked sends look successful in the records.
            emailSendRecord.setStatus(2);
            emailSendRecord.setUpdateTime(new Date());
            emailSendRecordDao.save(emailSendRecord);

            return true;
        } catch (Exception e) {
            // Any exception ends here without rethrowing; control falls through to status 3 and
            // false.
            log.error("发送邮件出现异常", e);
        }
        emailSendRecord.setStatus(3);
        emailSendRecord.setUpdateTime(new Date());
        emailSendRecordDao.save(emailSendRecord);

        return false;
    }

    /**
     * The code is trimmed before lookup; a blank code gives null, and when several templates
     * match, the first row the DAO returns wins.
     */
    public EmailTemplate getTemplateContentByCode(String templateCode, Long appId) {
        if (StringUtils.isBlank(templateCode)) {
            return null;
        }

        List<EmailTemplate> list = emailTemplateDao.findEmailTemplateByTemplateCodeAndAppId(templateCode.trim(), appId);
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }

        return null;
    }
}
