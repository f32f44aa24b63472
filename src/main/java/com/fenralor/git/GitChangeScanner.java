/*
 * Runs git as a child process against one repository directory to answer diff, ls-tree and show
 * queries. Every call goes through git, which pins the directory with -C and sets
 * core.quotepath=off so non-ASCII paths come back unescaped. checked then turns a nonzero exit
 * into an IOException carrying stderr. diffJavaFiles feeds scanChangedClassFiles, which maps the
 * status letters to ChangedClassFile records. readFileAtCommit is the one query that reports
 * failure as null instead of throwing.
 */
package com.fenralor.git;

import com.fenralor.model.ChangedClassFile;
import com.fenralor.model.ClassType;
import com.fenralor.parser.ClassDeclParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** 通过 git 命令读取仓库：提交间的文件变更、某提交下的文件内容与提交信息。 */
public class GitChangeScanner {

    private final Path repoDir;

    public GitChangeScanner(Path repoDir) {
        this.repoDir = repoDir;
    }

    /** 文件在该提交下的内容；该提交中不存在时返回 null */
    public String readFileAtCommit(String sha, String path) throws IOException {
        GitResult result = git(List.of("show", sha + ":" + path));
        // Any nonzero exit, such as a path absent from that commit or an unknown sha, gives null
        // rather than an exception.
        return result.exitCode == 0 ? result.out : null;
    }

    /**
     * 两个提交之间 dirs 下变更的 .java 文件（检测重命名），每项为 name-status 的一行按 tab 拆开：
     * {"M", path}、{"A", path}、{"D", path} 或 {"R100", oldPath, newPath}。
     */
    public List<String[]> diffJavaFiles(String oldSha, String newSha, List<String> dirs) throws IOException {
        List<String[]> entries = new ArrayList<>();
        // With no dirs the pathspec after -- would be empty and git would diff the whole tree, so
        // an empty list is returned instead.
        if (dirs.isEmpty()) {
            return entries;
        }
        List<String> args = new ArrayList<>(List.of("diff", "--name-status", "-M", oldSha, newSha, "--"));
        args.addAll(dirs);
        for (String line : checked(args).split("\n")) {
            String[] parts = line.split("\t");
            // The last column is the new path for renames, so a rename is kept when its new name
            // ends in .java. Blank output splits to a single empty part and is skipped by the
            // length check.
            if (parts.length >= 2 && parts[parts.length - 1].endsWith(".java")) {
                entries.add(parts);
            }
        }
        return entries;
    }

    /**
     * modelDirs 下的类变更：M → MODIFIED，D → DELETED，R → RENAMED（保留旧路径与旧类名）。
     * 新增文件不算类变更；类名不带可识别后缀的文件跳过。
     */
    public List<ChangedClassFile> scanChangedClassFiles(String oldSha, String newSha, List<String> modelDirs)
            throws IOException {
        List<ChangedClassFile> files = new ArrayList<>();
        for (String[] entry : diffJavaFiles(oldSha, newSha, modelDirs)) {
            String path = entry[entry.length - 1];
            // Class name and type come from the new path, so a rename to a name without a
            // recognised suffix is dropped.
            String className = ClassDeclParser.classNameFromPath(path);
            ClassType type = ClassType.fromClassName(className);
            if (type == null) {
                continue;
            }
            // Only the first character is tested, because rename statuses carry a similarity score
            // such as R100.
            switch (entry[0].charAt(0)) {
                case 'M' -> files.add(new ChangedClassFile(path, ChangedClassFile.ChangeStatus.MODIFIED, className, type));
                case 'D' -> files.add(new ChangedClassFile(path, ChangedClassFile.ChangeStatus.DELETED, className, type));
                case 'R' -> files.add(new ChangedClassFile(path, entry[1], ChangedClassFile.ChangeStatus.RENAMED,
                        className, ClassDeclParser.classNameFromPath(entry[1]), type));
                default -> {
                    // Added, copied or type-changed files are not class changes.
                }
            }
        }
        return files;
    }

    /** 某提交下 dirs 中的全部 .java 文件 */
    public List<String> listJavaFiles(String sha, List<String> dirs) throws IOException {
        List<String> files = new ArrayList<>();
        // Same guard as diffJavaFiles: with no dirs, an empty pathspec would list the entire tree.
        if (dirs.isEmpty()) {
            return files;
        }
        List<String> args = new ArrayList<>(List.of("ls-tree", "-r", "--name-only", sha, "--"));
        args.addAll(dirs);
        for (String line : checked(args).split("\n")) {
            if (line.endsWith(".java")) {
                files.add(line);
            }
        }
        return files;
    }

    public String getAuthorName(String sha) throws IOException {
        return checked(List.of("show", "-s", "--format=%an", sha)).trim();
    }

    /** 提交时间，格式 yyyy-MM-dd HH:mm:ss */
    public String getCommitTime(String sha) throws IOException {
        return checked(List.of("show", "-s", "--date=format:%Y-%m-%d %H:%M:%S", "--format=%cd", sha)).trim();
    }

    private String checked(List<String> args) throws IOException {
        GitResult result = git(args);
        if (result.exitCode != 0) {
            throw new IOException("git " + String.join(" ", args) + " 失败: " + result.err.trim());
        }
        return result.out;
    }

    private GitResult git(List<String> args) throws IOException {
        List<String> command = new ArrayList<>(List.of("git", "-C", repoDir.toString(), "-c", "core.quotepath=off"));
        command.addAll(args);
        Process process = new ProcessBuilder(command).start();
        // git writes little to stderr, so reading stdout to the end first cannot block on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // waitFor runs only after both streams are fully read, so the exit code belongs to a
            // finished process.
            return new GitResult(process.waitFor(), out, err);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("git 被中断", e);
        }
    }

    private record GitResult(int exitCode, String out, String err) {
    }
}
