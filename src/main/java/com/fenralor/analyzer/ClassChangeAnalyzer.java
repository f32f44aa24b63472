/*
 * Turns each class file changed between two commits under the model directories into a class
 * change report. For every changed file it reads the old source and, unless the file was deleted,
 * the new source, and resolves both declared class names. It then diffs their fields with
 * FieldDiffEngine and picks a change kind from deletion, rename and field changes. Files with
 * neither a rename nor a field change are skipped. Each kept report is handed to ImpactAnalyzer
 * together with the endpoint index, the nest index and both sources.
 */
package com.fenralor.analyzer;

import com.fenralor.config.AppConfig;
import com.fenralor.git.GitChangeScanner;
import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ChangedClassFile;
import com.fenralor.model.ClassChangeKind;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.FieldChange;
import com.fenralor.parser.ClassDeclParser;
import com.fenralor.parser.ClassFieldParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 类变更分析：把 modelDirs 下变更的类文件转换为类变更报告，并补充影响范围。 */
public class ClassChangeAnalyzer {

    /**
     * Used both to list the changed files and to read their contents at either commit.
     */
    private final GitChangeScanner gitScanner;
    private final ClassDeclParser declParser = new ClassDeclParser();
    private final ClassFieldParser fieldParser = new ClassFieldParser();
    private final FieldDiffEngine diffEngine = new FieldDiffEngine();
    private final ImpactAnalyzer impactAnalyzer = new ImpactAnalyzer();

    public ClassChangeAnalyzer(GitChangeScanner gitScanner) {
        this.gitScanner = gitScanner;
    }

    /**
     * @return 每个有变化的类一条报告；字段无变化且未改名的类不产生报告
     */
    public List<ClassChangeReport> analyze(Path repoRoot, AppConfig config, String oldSha, String newSha,
                                           Map<String, ApiEndpoint> endpointIndex,
                                           DtoNestIndex nestIndex) throws IOException {
        List<ClassChangeReport> reports = new ArrayList<>();
        for (ChangedClassFile file : gitScanner.scanChangedClassFiles(oldSha, newSha, config.getModelDirs())) {
            boolean deleted = file.getStatus() == ChangedClassFile.ChangeStatus.DELETED;
            // The old source is read at pathForOldCommit, so a moved or renamed file is still
            // found in the old commit.
            String oldSource = gitScanner.readFileAtCommit(oldSha, file.pathForOldCommit());
            String newSource = deleted ? null : gitScanner.readFileAtCommit(newSha, file.getRelativePath());
            // The scanner's old class name is the hint when it has one; otherwise the current name
            // is used, and resolveClassName checks it against the source.
            String oldName = declParser.resolveClassName(oldSource,
                    file.getOldClassName() != null ? file.getOldClassName() : file.getClassName());
            // A deleted class keeps its old name as the new one, so renamed stays false and the
            // report is titled with the old name.
            String newName = deleted ? oldName : declParser.resolveClassName(newSource, file.getClassName());

            // A deleted class gets no field diff and reaches the report with an empty change list.
            List<FieldChange> changes = deleted ? List.of()
                    : diffEngine.diff(fieldParser.parseFields(oldSource, oldName), fieldParser.parseFields(newSource, newName));
            boolean renamed = !oldName.equals(newName);
            // Example: a class renamed from UserVo to UserView whose fields diff empty becomes
            // RENAME_ONLY; if one field was also added it becomes RENAME_AND_FIELDS.
            ClassChangeKind kind;
            if (deleted) {
                kind = ClassChangeKind.DELETED;
            } else if (renamed) {
                kind = changes.isEmpty() ? ClassChangeKind.RENAME_ONLY : ClassChangeKind.RENAME_AND_FIELDS;
            } else if (!changes.isEmpty()) {
                kind = ClassChangeKind.FIELDS_ONLY;
            } else {
                // Same name and no field change (for instance only a method body changed) produces
                // no report.
                continue;
            }

            // A deleted class has no new source, so its description comes from the old one.
            String description = declParser.extractClassDescription(deleted ? oldSource : newSource, newName);
            // The old name is stored only when it differs from the new one, otherwise null.
            ClassChangeReport report = new ClassChangeReport(newName, renamed ? oldName : null,
                    file.getClassType(), kind, file.getRelativePath(),
                    config.isDtoEntityConversionEnabled(), description);
            changes.forEach(report::addFieldChange);
            // newSource is null here for a deleted class.
            impactAnalyzer.analyze(report, endpointIndex, config, repoRoot, newSource, oldSource, nestIndex);
            reports.add(report);
        }
        return reports;
    }
}
