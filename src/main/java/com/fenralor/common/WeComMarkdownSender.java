/*
 * Posts a markdown message to a WeCom robot webhook through OkHttp and reports whether WeCom
 * accepted it. A missing, blank or placeholder URL skips the network and prints a preview cut to
 * 1000 characters instead, while logPreview prints the whole text. One client with 10-second
 * connect and read timeouts serves every send.
 */
package com.fenralor.common;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** 向企业微信机器人 Webhook 发送 markdown 消息，或在关闭发送时打印预览。 */
public class WeComMarkdownSender {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /** 发送一条 markdown 消息，企微返回 errcode 0 时为 true。 */
    public boolean send(String webhookUrl, String content) {
        // A URL containing "YOUR_WECOM" counts as unconfigured, so a placeholder address is never
        // called.
        if (webhookUrl == null || webhookUrl.isBlank() || webhookUrl.contains("YOUR_WECOM")) {
            System.out.println("[警告] 未配置有效的企业微信 Webhook URL");
            System.out.println("--- 通知预览 ---");
            System.out.println(content.length() > 1000 ? content.substring(0, 1000) : content);
            return false;
        }

        // The content goes in as a JSON string literal built by jsonEscape, so it must be escaped
        // before this concatenation.
        String payload = "{\"msgtype\":\"markdown\",\"markdown\":{\"content\":" + jsonEscape(content) + "}}";
        Request request = new Request.Builder()
                .url(webhookUrl)
                .post(RequestBody.create(payload, JSON))
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();
                // An HTTP success alone is not enough: the body must contain "errcode":0 written
                // exactly without spaces.
                return body.contains("\"errcode\":0");
            }
            System.out.println("[错误] 企微返回异常: " + response.code()
                    + (response.body() != null ? " " + response.body().string() : ""));
            return false;
        } catch (IOException e) {
            // Network failures are logged and turned into false, so callers never receive the
            // exception.
            System.out.println("[错误] 发送企微消息失败: " + e.getMessage());
            return false;
        }
    }

    /** 企业微信通知关闭时，把 markdown 夹在 ========== 行之间打印到日志。 */
    public void logPreview(String title, String markdown) {
        System.out.println("========== " + title + " ==========");
        System.out.println(markdown);
        System.out.println("========== 结束 ==========");
    }

    private String jsonEscape(String text) {
        // Backslashes are doubled first so the ones added for quotes and newlines are not doubled
        // again; carriage returns are dropped, so CRLF line ends become a single \n.
        String escaped = text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "");
        return "\"" + escaped + "\"";
    }
}
