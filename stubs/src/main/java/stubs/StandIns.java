package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * 启动全部替身（stand-in）：阿里云短信(18081)、微网通联短信(18082)、阿里云 MNS(18083)、用户中心(18084)，
 * 以及 GreenMail 邮件服务器(SMTP 3025，IMAP 3143，发件账号 standin.mail.user / standin.mail.password)。
 * 端口和数据可用系统属性修改：standin.aliyun.port、standin.wwtl.port、standin.mns.port、standin.ucenter.port、
 * standin.smtp.port、standin.imap.port、standin.aliyun.templates（账号下已审核通过的阿里云模版代码，逗号分隔）、
 * standin.users（用户文件路径，默认用内置的 stand-in-users.json）。
 * 用法：java -Dloader.main=stubs.StandIns -jar message-center.jar
 */
public class StandIns {

    public final AliyunSmsServer aliyun;

    public final WwtlSmsServer wwtl;

    public final MnsServer mns;

    public final UserCenterServer userCenter;

    public final GreenMail greenMail;

    public StandIns() throws IOException {
        aliyun = new AliyunSmsServer(Arrays.asList(System.getProperty("standin.aliyun.templates", "SMS_AUTH").split(",")));
        aliyun.start(Integer.getInteger("standin.aliyun.port", 18081));
        wwtl = new WwtlSmsServer();
        wwtl.start(Integer.getInteger("standin.wwtl.port", 18082));
        mns = new MnsServer();
        mns.start(Integer.getInteger("standin.mns.port", 18083));
        userCenter = new UserCenterServer(users());
        userCenter.start(Integer.getInteger("standin.ucenter.port", 18084));
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(Integer.getInteger("standin.smtp.port", 3025), "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(Integer.getInteger("standin.imap.port", 3143), "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        String mailUser = System.getProperty("standin.mail.user", "sender@mail.example");
        greenMail.setUser(mailUser, mailUser, System.getProperty("standin.mail.password", "secret"));
        greenMail.start();
    }

    public static void main(String[] args) throws IOException {
        new StandIns();
        System.out.println("stand-ins running: aliyun sms 18081, wwtl sms 18082, mns 18083, user center 18084, smtp 3025, imap 3143");
    }

    private static String users() throws IOException {
        String path = System.getProperty("standin.users");
        if (path != null) {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        }
        try (InputStream in = StandIns.class.getResourceAsStream("/stand-in-users.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
