/*
 * Collects the .java paths that changed under the given directories between two commits. It asks
 * GitChangeScanner for name-status entries and keeps every path column, dropping duplicates and
 * keeping first-seen order.
 */
package com.fenralor.api.scanner;

import com.fenralor.git.GitChangeScanner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** 扫描两个提交之间 Controller / Feign 目录下变更的 .java 文件。 */
public class ApiFileChangeScanner {

    private final GitChangeScanner gitScanner;

    public ApiFileChangeScanner(GitChangeScanner gitScanner) {
        this.gitScanner = gitScanner;
    }

    /**
     * 新增、修改、删除的文件都会返回；重命名的文件新旧路径各返回一次，
     * 旧路径在旧提交下、新路径在新提交下都能读到源码。
     *
     * @param repoRoot 仓库根路径（git 命令已绑定到该仓库）
     */
    public List<String> scanChangedFiles(Path repoRoot, List<String> dirs,
                                         String oldSha, String newSha) throws IOException {
        Set<String> files = new LinkedHashSet<>();
        for (String[] entry : gitScanner.diffJavaFiles(oldSha, newSha, dirs)) {
            // Column 0 is the status letter and is skipped. A rename entry such as {"R100", old,
            // new} adds both paths, so one rename yields two files.
            files.addAll(Arrays.asList(entry).subList(1, entry.length));
        }
        return new ArrayList<>(files);
    }
}
