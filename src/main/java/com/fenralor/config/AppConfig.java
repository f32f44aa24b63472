/*
 * Loads a properties file once through load, then exposes each setting through a typed getter that
 * parses the stored string on every call. List keys are comma-separated with blank items dropped,
 * and boolean keys default to false. nestMaxDepth defaults to 3 and dtoOverlapMode to BOTH; a
 * malformed number or unknown mode name makes its getter throw.
 */
package com.fenralor.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** 从 properties 文件加载的运行配置，每个键对应一个 getter。 */
public class AppConfig {

    private final Properties props;

    private AppConfig(Properties props) {
        this.props = props;
    }

    /** 以 UTF-8 读取配置文件。 */
    public static AppConfig load(Path file) throws IOException {
        Properties props = new Properties();
        // Reading through a UTF-8 Reader keeps non-Latin values intact, whereas Properties.load on
        // an InputStream would decode the bytes as ISO-8859-1.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        return new AppConfig(props);
    }

    public List<String> getModelDirs() {
        return list("modelDirs");
    }

    public List<String> getApiScanDirs() {
        return list("apiScanDirs");
    }

    public List<String> getApiFeignScanDirs() {
        return list("apiFeignScanDirs");
    }

    /** Controller 目录在前，Feign 目录在后 */
    public List<String> getAllApiScanDirs() {
        List<String> dirs = new ArrayList<>(getApiScanDirs());
        dirs.addAll(getApiFeignScanDirs());
        return dirs;
    }

    public boolean isApiExcludeFrameworkParams() {
        return bool("apiExcludeFrameworkParams");
    }

    public int getNestMaxDepth() {
        // trim lets " 5 " parse as 5, but any non-integer text makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(props.getProperty("nestMaxDepth", "3").trim());
    }

    public boolean isDtoEntityConversionEnabled() {
        return bool("dtoEntityConversionEnabled");
    }

    public List<String> getConversionScanDirs() {
        return list("conversionScanDirs");
    }

    public DtoOverlapMode getDtoOverlapMode() {
        // valueOf is case-sensitive, so only the exact names BOTH, CLASS_ONLY and API_ONLY are
        // accepted; anything else throws IllegalArgumentException.
        return DtoOverlapMode.valueOf(props.getProperty("dtoOverlapMode", "BOTH").trim());
    }

    public boolean isWecomEnabled() {
        return bool("wecom.enabled");
    }

    public String getWecomWebhookUrl() {
        return props.getProperty("wecom.webhookUrl", "").trim();
    }

    private boolean bool(String key) {
        // A missing key reads as false.
        return Boolean.parseBoolean(props.getProperty(key, "false").trim());
    }

    /** 逗号分隔，去掉空白项；缺失的键得到空列表 */
    private List<String> list(String key) {
        // Example: "a, ,b," splits to "a", " ", "b", then trims and filters down to [a, b]; the
        // list returned by toList is unmodifiable.
        return Arrays.stream(props.getProperty(key, "").split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }
}
