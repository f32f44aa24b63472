/*
 * Checks how EndpointDiffEngine pairs old and new endpoint snapshots, and which change reports it
 * gives for them and in what order.
 */
package com.fenralor.api.analyzer;

import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.api.parser.EndpointSnapshotParser;
import com.fenralor.git.GitChangeScanner;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EndpointDiffEngineTest {

    /** The endpoints here have no request body, so no DTO source is ever read from git. */
    private final EndpointDiffEngine engine = new EndpointDiffEngine(
            new ParameterDiffEngine(Path.of("."), List.of(), new GitChangeScanner(Path.of(".")), "old", "new", 3));
    /**
     * true leaves framework parameters out of the snapshots, as EndpointSnapshotParserTest shows.
     */
    private final EndpointSnapshotParser parser = new EndpointSnapshotParser(true);

    /**
     * Wraps the given methods in one controller class C mapped to /api, so every URI below starts
     * with /api.
     */
    private List<EndpointSnapshot> parse(String methods) {
        return parser.parseSource("@RestController @RequestMapping(\"/api\") class C {" + methods + "}", "C.java", false);
    }

    /**
     * Renders each report as kind, old>new HTTP method, old>new URI and parameter-change count. A
     * null old value means that part did not change, e.g. PATH_CHANGED null>GET.
     */
    private static String describe(List<EndpointChangeReport> reports) {
        StringBuilder sb = new StringBuilder();
        for (EndpointChangeReport r : reports) {
            sb.append(r.getChangeKind()).append(' ').append(r.getOldHttpMethod()).append('>').append(r.getHttpMethod())
                    .append(' ').append(r.getOldUri()).append('>').append(r.getUri())
                    .append(' ').append(r.getParameterChanges().size()).append("; ");
        }
        return sb.toString();
    }

    @Test
    void aChangedPathStaysOnePathChangeOfTheSameEndpoint() throws Exception {
        List<EndpointChangeReport> reports = engine.diff(
                parse("@GetMapping(\"/a\") void find() { }"),
                parse("@GetMapping(\"/b\") void find() { }"));

        assertEquals("PATH_CHANGED null>GET /api/a>/api/b 0; ", describe(reports));
    }

    @Test
    void aMethodChangeWithNewParametersGivesTwoReportsAndNewAndRemovedEndpointsComeFirst() throws Exception {
        // find keeps /a but goes from GET to POST and gains query parameter q. It yields a
        // METHOD_CHANGED report with no parameter changes and a separate PARAM_CHANGED report with
        // one, and the new and removed endpoints are listed ahead of both.
        List<EndpointChangeReport> reports = engine.diff(
                parse("@GetMapping(\"/a\") void find() { } @DeleteMapping(\"/d\") void drop() { }"),
                parse("@PostMapping(\"/a\") void find(@RequestParam String q) { } @PutMapping(\"/n\") void add() { }"));

        assertEquals("NEW_ENDPOINT null>PUT null>/api/n 0; REMOVED_ENDPOINT null>DELETE null>/api/d 0; "
                + "METHOD_CHANGED GET>POST null>/api/a 0; PARAM_CHANGED GET>POST null>/api/a 1; ", describe(reports));
    }
}
