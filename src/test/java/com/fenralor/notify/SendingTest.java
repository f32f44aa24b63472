/*
 * Runs the tool over the two commits built before each test and checks what reaches a local mock
 * webhook or the console. The outcome depends on the wecom.enabled and wecom.webhookUrl settings
 * and on dtoOverlapMode. Each test gets its own repository and a freshly started webhook, which is
 * shut down after it.
 */
package com.fenralor.notify;

import com.fenralor.TestRepo;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A nested AddressDto gains a field (a DTO class notice and the follow-up API notice of the
 * endpoint whose OrderDto body holds it: they overlap), OrderVo gains a field and ShopController
 * gains an endpoint (neither overlaps anything).
 */
class SendingTest {

    @TempDir
    Path tmp;

    private final MockWebServer webhook = new MockWebServer();
    private TestRepo repo;
    private String oldSha;
    private String newSha;

    @BeforeEach
    void twoCommits() throws Exception {
        repo = new TestRepo(tmp)
                .write("dto/OrderDto.java", "public class OrderDto { private String orderNo; private AddressDto address; }")
                .write("dto/AddressDto.java", "public class AddressDto { /** 城市 */ private String city; }")
                .write("vo/OrderVo.java", "public class OrderVo { private String orderNo; }")
                .write("controller/OrderController.java", """
                        @RestController public class OrderController {
                            @PostMapping("/orders") public OrderVo create(@RequestBody OrderDto order) { return null; }
                        }""")
                .write("controller/ShopController.java", "@RestController public class ShopController { }");
        oldSha = repo.commit();
        repo.write("dto/AddressDto.java", "public class AddressDto { /** 城市 */ private String city; /** 街道 */ private String street; }")
                .write("vo/OrderVo.java", "public class OrderVo { private String orderNo; /** 金额 */ private Long amount; }")
                .write("controller/ShopController.java",
                        "@RestController public class ShopController { @GetMapping(\"/shops\") public String list() { return null; } }");
        newSha = repo.commit();
        webhook.start();
    }

    @AfterEach
    void stopWebhook() throws Exception {
        webhook.shutdown();
    }

    @Test
    void enabledSendsEveryNoticeToTheWebhook() throws Exception {
        // Four OK replies are queued, one per notice. With no dtoOverlapMode set, all four notices
        // are sent: the same four that BOTH keeps, two class notices and two API notices.
        for (int i = 0; i < 4; i++) {
            webhook.enqueue(new MockResponse().setBody("{\"errcode\":0,\"errmsg\":\"ok\"}"));
        }
        String out = repo.set("wecom.enabled", "true")
                .set("wecom.webhookUrl", webhook.url("/cgi-bin/webhook/send?key=k").toString())
                .run(oldSha, newSha);

        assertEquals(4, webhook.getRequestCount(), out);
        assertTrue(out.contains("总共发送 2 条类变更通知到企业微信"), out);
        assertTrue(out.contains("总共发送 2 条 API 变更通知"), out);
        // The first request carries a class notice, and the key query parameter of the configured
        // URL is passed through. The newlines of the markdown appear as backslash-n escapes in the
        // JSON body.
        RecordedRequest first = webhook.takeRequest();
        assertEquals("k", first.getRequestUrl().queryParameter("key"));
        String body = first.getBody().readUtf8();
        assertTrue(body.startsWith("{\"msgtype\":\"markdown\",\"markdown\":{\"content\":\"# 【类变更通知】\\n\\n"), body);
    }

    /**
     * wecom.enabled is on but no webhook URL is set, so the tool prints a warning and a preview of
     * the notices and reports no sends.
     */
    @Test
    void aPlaceholderWebhookWarnsAndSendsNothing() throws Exception {
        String out = repo.set("wecom.enabled", "true").run(oldSha, newSha);

        assertTrue(out.contains("[警告] 未配置有效的企业微信 Webhook URL\n--- 通知预览 ---\n# 【类变更通知】"), out);
        assertFalse(out.contains("总共发送"), out);
    }

    @Test
    void disabledPrintsEveryNoticeAndSendsNothing() throws Exception {
        // A webhook URL is set but wecom.enabled is not, so no request is made. Each notice is
        // printed under a numbered header, with AddressDto first of the two class notices.
        String out = repo.set("wecom.webhookUrl", webhook.url("/send?key=k").toString()).run(oldSha, newSha);

        assertEquals(0, webhook.getRequestCount());
        assertTrue(out.contains("========== 类变更 [1/2]: AddressDto ==========\n# 【类变更通知】"), out);
        assertTrue(out.contains("共 2 条类变更结果（未发送到企业微信）"), out);
        assertTrue(out.contains("========== API 变更 [PARAM_CHANGED] ==========\n# 【API参数变更通知】"), out);
    }

    @Test
    void eachOverlapModeKeepsItsNotices() throws Exception {
        // OrderVo and the /shops endpoint overlap nothing and stay in every mode. CLASS_ONLY drops
        // the follow-up PARAM_CHANGED notice for POST /orders, and API_ONLY drops the AddressDto
        // class notice that the follow-up repeats.
        assertEquals("AddressDto OrderVo | NEW_ENDPOINT PARAM_CHANGED", kept("BOTH"));
        assertEquals("AddressDto OrderVo | NEW_ENDPOINT", kept("CLASS_ONLY"));
        assertEquals("OrderVo | NEW_ENDPOINT PARAM_CHANGED", kept("API_ONLY"));
    }

    /**
     * Runs once with the given mode and rebuilds the kept notices from the console headers, in
     * printed order, e.g. 'OrderVo | NEW_ENDPOINT'. It takes the class name after ']: ' from each
     * class header and the bracketed kind from each API header.
     */
    private String kept(String mode) throws Exception {
        String out = repo.set("dtoOverlapMode", mode).run(oldSha, newSha);
        StringBuilder classes = new StringBuilder();
        StringBuilder apis = new StringBuilder();
        for (String line : out.split("\n")) {
            if (line.startsWith("========== 类变更 [")) {
                classes.append(classes.length() > 0 ? " " : "").append(line.replaceAll(".*]: (\\w+) =+", "$1"));
            } else if (line.startsWith("========== API 变更 [")) {
                apis.append(apis.length() > 0 ? " " : "").append(line.replaceAll(".*\\[(\\w+)] =+", "$1"));
            }
        }
        return classes + " | " + apis;
    }
}
