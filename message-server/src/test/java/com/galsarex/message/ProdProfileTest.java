/*
 * Starts the application with the prod profile against a local RabbitMQ and checks that the
 * connection user equals the name UserUtils derives from an access key and a numeric id. It also
 * checks that queued mail and SMS requests still reach GreenMail and the SMS capture, and that the
 * keep-alive mail is logged and dropped. A BeanPostProcessor in the nested configuration creates
 * that user in the local broker with rabbitmqctl. This runs when the prod listener container
 * factory is initialised, so the computed credentials exist before listeners connect.
 */
package com.galsarex.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.mq.amqp.utils.UserUtils;
import com.galsarex.message.service.RabbitMqKeepAliveService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.test.context.ActiveProfiles;

/**
 * prod 环境：以接入凭证算出的用户连接 RabbitMQ(运行前在本机 RabbitMQ 中添加该用户)，消息以 JSON 传递，保活邮件被忽略
 */
@ActiveProfiles("prod")
@ExtendWith(OutputCaptureExtension.class)
class ProdProfileTest extends AbstractMessageCenterTest {

    /**
     * Expected RabbitMQ user name, compared with the one the prod configuration put on the
     * connection factory.
     */
    private static final String USER_NAME = UserUtils.getUserName("local-access-key", 1000000001L);

    /**
     * 本机 RabbitMQ 无法校验阿里云的签名密码：在监听启动前，把 prod 配置算出的用户名和密码添加到本机 RabbitMQ
     */
    @TestConfiguration
    static class RabbitUser {
        @Bean
        static BeanPostProcessor addRabbitUser(@Lazy CachingConnectionFactory connectionFactory) {
            return new BeanPostProcessor() {
                @Override
                public Object postProcessAfterInitialization(Object bean, String beanName) {
                    // Acts only on the prod listener container factory, whose initialisation comes
                    // before listeners start.
                    if ("rabbitListenerContainerFactoryProd".equals(beanName)) {
                        String user = connectionFactory.getUsername();
                        String password = connectionFactory.getRabbitConnectionFactory().getPassword();
                        // add_user fails when the user already exists, so change_password follows
                        // to set the computed password either way. set_permissions then grants
                        // configure, write and read on the / vhost.
                        rabbitmqctl("add_user", user, password);
                        rabbitmqctl("change_password", user, password);
                        rabbitmqctl("set_permissions", "-p", "/", user, ".*", ".*", ".*");
                    }
                    return bean;
                }
            };
        }

        private static void rabbitmqctl(String... args) {
            try {
                List<String> command = new ArrayList<>(List.of("rabbitmqctl", "-q"));
                command.addAll(List.of(args));
                // inheritIO puts rabbitmqctl output in the test log. waitFor blocks until the
                // command ends, so the three commands run strictly in order.
                new ProcessBuilder(command).inheritIO().start().waitFor();
            } catch (Exception e) {
                // Wraps checked failures such as a missing rabbitmqctl binary or an interruption,
                // because postProcessAfterInitialization cannot throw checked exceptions here.
                throw new IllegalStateException(e);
            }
        }
    }

    @Resource
    private CachingConnectionFactory connectionFactory;

    @Resource
    private RabbitMqKeepAliveService rabbitMqKeepAliveService;

    @Test
    void jsonMessagesFlowWithTheAccessKeyUserAndTheKeepAliveMailIsIgnored(CapturedOutput output) throws Exception {
        assertEquals(USER_NAME, connectionFactory.getUsername());
        // The keep-alive mail is published first. Exactly one received mail plus the ignore marker
        // in captured stdout show that it was dropped rather than delivered.
        rabbitMqKeepAliveService.publishMessage();
        JSONObject mail = new JSONObject();
        mail.put("email", "lisi@mail.example");
        mail.put("content", "prod");
        post("/0/message/v1/email", mail, "X-QUEUE", "rabbit");
        await(() -> STAND_INS.greenMail.getReceivedMessages().length == 1);
        assertEquals(1, STAND_INS.greenMail.getReceivedMessages().length);
        assertTrue(output.getOut().contains("Ignore_the_dummy_sending_email"));
        assertEquals("lisi@mail.example", jdbc.queryForObject("select email from email_send_record", String.class));

        // The SMS path over the rabbit queue must also reach the provider, with a template
        // parameter that carries the code.
        createAccount("aliyun", 0, 0, "ak-default");
        JSONObject code = new JSONObject();
        code.put("tenantId", 0);
        code.put("mobile", "13600000001");
        post("/0/message/v1/sms/auth-code", code, "X-QUEUE", "rabbit", "X-DISABLE-LIMIT-RATE", "true");
        await(() -> STAND_INS.aliyun.getMessages().size() == 1);
        assertTrue(STAND_INS.aliyun.getMessages().get(0).get("templateParam").toString().contains("code"));
    }
}
