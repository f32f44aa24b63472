/*
 * End-to-end test that commits DTO, VO, entity and controller sources, changes them in a second
 * commit, and checks the previewed class and API notices. It covers field renames, type changes,
 * additions and removals, and a class rename. It also covers a deleted class, a comment-only
 * change that yields no notice, nested impact through AddressDto, and a single API notice for the
 * request body.
 */
package com.fenralor.analyzer;

import com.fenralor.TestRepo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.fenralor.TestRepo.notice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClassChangeNoticeTest {

    /** Enough unchanged lines for git to see the class rename as a rename. */
    private static final String ORDER_FIELDS = """
                private Long id;
                private String orderNo;
                private java.math.BigDecimal amount;
                private String status;
            }""";

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards; TestRepo builds the
     * repository inside it.
     */
    @TempDir
    Path tmp;

    @Test
    void changedModelClassesGetClassNoticesWithTheirImpact() throws Exception {
        TestRepo repo = new TestRepo(tmp)
                .write("dto/UserDto.java", """
                        /** 用户信息 */
                        public class UserDto {
                            @Schema(description = "用户名") private String userName;
                            @Schema(description = "年龄") private Integer age;
                            @Schema(description = "备注") private String remark;
                            /** 标签 */ private List<String> tags;
                            private AddressDto address;
                            public UserEntity convert() { return null; }
                        }""")
                .write("dto/AddressDto.java", "public class AddressDto { /** 城市 */ private String city; }")
                .write("dto/NoteDto.java", "public class NoteDto { private String text; }")
                .write("vo/UserVo.java", "public class UserVo { private String name; private List<AddressDto> addresses; }")
                .write("vo/OrderVo.java", "public class OrderVo {\n" + ORDER_FIELDS)
                .write("entity/LogEntity.java", "public class LogEntity { private Long id; }")
                // A file the parser rejects is skipped by every scan that walks past it.
                .write("controller/DraftController.java", "@RestController public class DraftController { int x = ; }")
                .write("controller/UserController.java", """
                        @RestController @RequestMapping("/api/users")
                        public class UserController {
                            @PostMapping public Long create(@RequestBody UserDto dto) { return null; }
                            @GetMapping("/{id}") public UserVo get(@PathVariable Long id) { return null; }
                        }""");
        // This first commit is the baseline; the second commit's sha is taken inline inside run.
        String oldSha = repo.commit();
        repo.write("dto/UserDto.java", """
                        /** 用户信息 */
                        public class UserDto {
                            @Schema(description = "用户名") private String name;
                            @Schema(description = "年龄") private Long age;
                            private AddressDto address;
                            @Schema(description = "昵称") private String nickname;
                            /** 标签 */ private String[] tags;
                            @Schema(description = "积分") private Map<String, Long> scores;
                            public UserEntity convert() { return null; }
                        }""")
                .write("dto/AddressDto.java", "public class AddressDto { /** 城市 */ private String city; /** 邮编 */ private String zip; }")
                .write("dto/NoteDto.java", "public class NoteDto { /** only a comment changed */ private String text; }")
                .delete("vo/OrderVo.java")
                .write("vo/OrderInfoVo.java", "public class OrderInfoVo {\n" + ORDER_FIELDS)
                .delete("entity/LogEntity.java");
        String out = repo.run(oldSha, repo.commit());

        // notice returns the first chunk containing the text, so the search text must appear only
        // in the UserDto class notice.
        String user = notice(out, "]: UserDto =");
        assertTrue(user.contains("变更对象:  UserDto（用户信息）"), user);
        // userName and name share the type String and the description 用户名, so they pair as a
        // rename instead of a removal plus an addition.
        assertTrue(user.contains("> [重命名]  userName → name  说明:  用户名  类型:  String"), user);
        assertTrue(user.contains("> [修改]  `age`  说明:  年龄  类型:  Integer → Long"), user);
        assertTrue(user.contains("> [新增]  `nickname`  说明:  昵称  类型:  String"), user);
        assertTrue(user.contains("> [删除]  `remark`  说明:  备注  类型:  String"), user);
        // Angle brackets show as &lt; and &gt; because safe() escapes them and run strips only
        // font tags.
        assertTrue(user.contains("> [修改]  `tags`  说明:  标签  类型:  List&lt;String&gt; → String[]"), user);
        // The declared Map<String, Long> prints without the space, matching the asString rendering
        // used for field types.
        assertTrue(user.contains("> [新增]  `scores`  说明:  积分  类型:  Map&lt;String,Long&gt;"), user);
        // UserDto is the request body of POST /api/users and is returned by no endpoint, so the
        // response section reads 无.
        assertTrue(user.contains("### 影响 request 接口\n> POST `/api/users`\n\n### 影响 response 接口\n> 无"), user);
        // UserEntity appears only as the return type of convert(), so that method is what links
        // UserDto to an entity here.
        assertTrue(user.contains("### 类转换影响\n> Entity:  UserEntity"), user);

        String address = notice(out, "]: AddressDto =");
        assertTrue(address.contains("变更对象:  AddressDto（嵌套对象）"), address);
        assertTrue(address.contains("> [新增]  `zip`  说明:  邮编  类型:  String"), address);
        // AddressDto is nested in UserDto and held in a list by UserVo, so it affects both the
        // POST request and the GET response.
        assertTrue(address.contains("影响 request 接口\n> POST `/api/users`\n\n### 影响 response 接口\n> GET `/api/users/{id}`"),
                address);

        // OrderInfoVo has the same body as OrderVo under a new name, giving a class-name change
        // with no field changes.
        assertTrue(notice(out, "]: OrderInfoVo =").contains("> [类名变更]  OrderVo → OrderInfoVo\n> 字段无变化"), out);
        assertTrue(notice(out, "]: LogEntity =").contains("> [已删除]  该类文件已被移除"), out);
        // NoteDto changed only a comment, so it produces no notice at all.
        assertFalse(out.contains("NoteDto"), out);
        // The four notices are UserDto, AddressDto, OrderInfoVo and LogEntity.
        assertTrue(out.contains("共 4 条类变更结果（未发送到企业微信）"), out);
        assertTrue(user.contains("修改人:  王五"), user);
        // Splitting on the heading and subtracting one counts its occurrences, which must be
        // exactly one.
        assertEquals(1, out.split("【API参数变更通知】").length - 1, out);
        String api = notice(out, "【API参数变更通知】");
        // In the API notice the field is qualified as UserDto.tags and labelled 类型变更, whereas the
        // class notice labels the same change 修改.
        assertTrue(api.contains("> [类型变更]  `UserDto.tags`  说明:  标签  类型:  List&lt;String&gt; → String[]"), api);
        assertTrue(api.contains("> [新增]  `UserDto.scores`  说明:  积分  类型:  Map&lt;String,Long&gt;"), api);
    }
}
