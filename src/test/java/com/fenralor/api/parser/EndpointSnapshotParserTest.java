/*
 * Parses in-memory controller and Feign sources with EndpointSnapshotParser and checks the
 * snapshots it returns. The checks cover URI joining, choice of HTTP method, descriptions, return
 * type, and how parameters are named and grouped by source (path, query, header, body).
 */
package com.fenralor.api.parser;

import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.model.FieldInfo;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EndpointSnapshotParserTest {

    private static final String CONTROLLER = """
            @RestController
            @RequestMapping(path = {"/api/users/", "/v1/users"})
            public class UserController {
                @Operation(summary = "修改用户") @ApiOperation("旧说明")
                @RequestMapping(value = "{id}", method = {RequestMethod.PUT, RequestMethod.PATCH})
                public Result<UserVo> update(@PathVariable("id") Long userId, @RequestParam(name = "force") boolean f,
                        @RequestHeader("X-Token") @ApiParam("令牌") String token, @Valid @RequestBody UserDto body,
                        String plain, HttpServletRequest request, BindingResult result) { return null; }
                /** 列出
                 *  全部用户 */
                @RequestMapping public List<UserVo> list() { return null; }
                public void helper() { }
            }
            class NotAController { @GetMapping("/x") void x() { } }
            """;

    /**
     * Flattens each parameter source into name:type pairs in declaration order, joined by commas,
     * e.g. query -> force:boolean,plain:String.
     */
    private static Map<String, String> params(EndpointSnapshot snapshot) {
        return snapshot.getParameters().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue().stream().map(p -> p.getName() + ":" + p.getType()).collect(Collectors.joining(","))));
    }

    @Test
    void controllerEndpointsJoinTheClassPathWithTheMethodPath() {
        List<EndpointSnapshot> snapshots = new EndpointSnapshotParser(true).parseSource(CONTROLLER, "c/UserController.java", false);

        // Only update and list count: helper has no mapping and NotAController lacks a controller
        // annotation.
        assertEquals(2, snapshots.size());
        EndpointSnapshot update = snapshots.get(0);
        // Only the first class path and the first method are used, and /api/users/ plus {id} gives
        // /api/users/{id} with a single slash.
        assertEquals("PUT /api/users/{id}", update.getHttpMethod() + " " + update.getUri());
        assertEquals("UserController#update", update.getFingerprint());
        assertEquals("修改用户", update.getMethodDescription());
        assertEquals("Result<UserVo>", update.getReturnType());
        // Names come from the annotation when one is given (id, force, X-Token), else from the
        // variable (body, plain). An unannotated parameter counts as query, and the true flag
        // drops the request and binding objects.
        assertEquals(Map.of("path", "id:Long", "query", "force:boolean,plain:String", "header", "X-Token:String",
                "body", "body:UserDto"), params(update));
        FieldInfo header = update.getParameters().get("header").get(0);
        assertEquals("令牌", header.getDescription());

        EndpointSnapshot list = snapshots.get(1);
        assertEquals("", list.getHttpMethod(), "a RequestMapping without method matches every method");
        // With no method path, the class path is used as is without its trailing slash, and the
        // two Javadoc lines join with one space.
        assertEquals("/api/users", list.getUri());
        assertEquals("列出 全部用户", list.getMethodDescription());
    }

    @Test
    void frameworkParametersStayWhenNotExcluded() {
        EndpointSnapshot update = new EndpointSnapshotParser(false).parseSource(CONTROLLER, "c.java", false).get(0);
        assertEquals("force:boolean,plain:String,request:HttpServletRequest,result:BindingResult", params(update).get("query"));
    }

    @Test
    void feignFilesGiveTheirInterfacesAndControllerFilesOnlyAnnotatedClasses() {
        String feign = """
                @FeignClient(name = "user")
                public interface UserClient { @PostMapping("/users") Long create(@RequestBody UserDto dto); }
                @RestController class Ignored { @GetMapping("/i") void i() { } }
                """;
        List<EndpointSnapshot> snapshots = new EndpointSnapshotParser(true).parseSource(feign, "f/UserClient.java", true);
        assertEquals(1, snapshots.size());
        assertEquals("POST /users", snapshots.get(0).getHttpMethod() + " " + snapshots.get(0).getUri());

        // Without @RestController the controller parse finds nothing, and a blank source gives an
        // empty list rather than an error.
        assertTrue(new EndpointSnapshotParser(true).parseSource(feign.replace("@RestController ", ""), "c.java", false).isEmpty());
        assertTrue(new EndpointSnapshotParser(true).parseSource(" ", "c.java", false).isEmpty());
    }
}
