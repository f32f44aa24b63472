/*
 * Drives the whole tool against a scratch git repository: each test writes Java sources, commits
 * them, rewrites some and commits again, then runs the tool over the two commits and checks the
 * markdown notices in its printed output. The first test covers endpoint-level changes of a
 * controller and a Feign interface, and the second covers a request-body DTO that changes while
 * its controller stays the same. Every check looks inside the part of the output that notice
 * returns for a heading, and passes the whole text as the failure message.
 */
package com.fenralor.api;

import com.fenralor.TestRepo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.fenralor.TestRepo.notice;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiChangeNoticeTest {

    @TempDir
    Path tmp;

    /**
     * Between the commits, detail moves from /{id} to /detail/{id}, and search goes from GET to
     * POST and trades page for sort while kw stays. offline (DELETE /{id}) is replaced by online
     * (PUT /{id}/online), and StockClient.query gains an X-Tenant header. That makes six notices
     * in all: one each for the new, removed, moved and re-methoded endpoint, and one parameter
     * notice each for search and query.
     */
    @Test
    void changedControllersAndFeignInterfacesGetEndpointNotices() throws Exception {
        TestRepo repo = new TestRepo(tmp)
                .write("controller/ProductController.java", """
                        @RestController @RequestMapping("/api/products")
                        public class ProductController {
                            /** 商品详情 */
                            @GetMapping("/{id}") public ProductVo detail(@PathVariable("id") Long productId) { return null; }
                            @Operation(summary = "商品搜索")
                            @RequestMapping(value = "/search", method = RequestMethod.GET)
                            public List<ProductVo> search(@RequestParam("kw") @Parameter(description = "关键字") String keyword,
                                    @RequestParam @Parameter(description = "页码") Integer page, HttpServletRequest request) { return null; }
                            @ApiOperation("下架") @DeleteMapping("/{id}") public void offline(@PathVariable Long id) { }
                        }""")
                .write("feign/StockClient.java", """
                        @FeignClient(name = "stock") @RequestMapping("/stock")
                        public interface StockClient { @GetMapping("/{sku}") Integer query(@PathVariable("sku") String sku); }""");
        String oldSha = repo.commit();
        repo.write("controller/ProductController.java", """
                        @RestController @RequestMapping("/api/products")
                        public class ProductController {
                            /** 商品详情 */
                            @GetMapping("/detail/{id}") public ProductVo detail(@PathVariable("id") Long productId) { return null; }
                            @Operation(summary = "商品搜索")
                            @RequestMapping(value = "/search", method = RequestMethod.POST)
                            public List<ProductVo> search(@RequestParam("kw") @Parameter(description = "关键字") String keyword,
                                    @RequestParam @Parameter(description = "排序") String sort, HttpServletRequest request) { return null; }
                            @ApiOperation("上架") @PutMapping("/{id}/online") public void online(@PathVariable Long id) { }
                        }""")
                .write("feign/StockClient.java", """
                        @FeignClient(name = "stock") @RequestMapping("/stock")
                        public interface StockClient {
                            @GetMapping("/{sku}") Integer query(@PathVariable("sku") String sku, @RequestHeader("X-Tenant") String tenant);
                        }""");
        String out = repo.run(oldSha, repo.commit());

        // A new endpoint shows a dash as its old path, and its new path joins the class prefix
        // /api/products with /{id}/online.
        assertTrue(notice(out, "新增接口").contains("接口说明:  上架**\n> **原路径:  `-`**\n> **新路径:  PUT  `/api/products/{id}/online`  [新增]"), out);
        assertTrue(notice(out, "删除接口").contains("原路径:  DELETE  `/api/products/{id}`  [已删除]"), out);
        String path = notice(out, "修改路径");
        assertTrue(path.contains("接口说明:  商品详情**\n> **原路径:  GET  `/api/products/{id}`  [旧路径]**\n"
                + "> **新路径:  GET  `/api/products/detail/{id}`  [新路径]"), path);
        String method = notice(out, "【API请求方式变更通知】");
        assertTrue(method.contains("URI:  /api/products/search**\n> **原请求方式:  GET**\n> **新请求方式:  POST  [请求方式已变更]"), method);
        // The parameter notice is found under the new method, POST. kw has the same name and type
        // in both commits and is not counted, so the total is 2.
        String params = notice(out, "URI:  POST `/api/products/search`");
        assertTrue(params.contains("**普通参数变更**\n\n> **共 2 项变更**\n\n> [新增]  `sort`  说明:  排序  类型:  String\n\n"
                + "> [删除]  `page`  说明:  页码  类型:  Integer"), params);
        // A header with no @Parameter description shows the fallback text rather than an empty
        // one.
        assertTrue(notice(out, "URI:  GET `/stock/{sku}`").contains("> [新增]  `X-Tenant`  说明:  （无说明）  类型:  String"), out);
        assertTrue(out.contains("总共发送 6 条 API 变更通知"), out);
    }

    @Test
    void unchangedControllerGetsAParameterNoticeWhenItsBodyDtoChanges() throws Exception {
        TestRepo repo = new TestRepo(tmp)
                .write("dto/OrderDto.java", "public class OrderDto { @Schema(description = \"订单号\") private String orderNo; private AddressDto address; }")
                .write("dto/AddressDto.java", "public class AddressDto { @Schema(description = \"城市\") private String city; }")
                .write("controller/OrderController.java", """
                        @RestController @RequestMapping("/api/orders")
                        public class OrderController {
                            @PostMapping public Long create(@RequestBody OrderDto order, BindingResult result) { return null; }
                            @GetMapping("/{id}") public OrderDto get(@PathVariable Long id) { return null; }
                        }""");
        String oldSha = repo.commit();
        repo.write("dto/AddressDto.java",
                "public class AddressDto { @Schema(description = \"城市\") private String city; @Schema(description = \"街道\") private String street; }");
        String out = repo.run(oldSha, repo.commit());

        String followUp = notice(out, "【API参数变更通知】");
        assertTrue(followUp.contains("URI:  POST `/api/orders`"), followUp);
        // The new field is named by its path from the body class, OrderDto.address.street, under
        // the OrderDto heading. GET /{id} returns OrderDto but gets no notice, so the total is 1.
        assertTrue(followUp.contains("**类对象变更（含嵌套对象字段）**\n\n> **共 1 个类对象 · 1 项变更**\n\n**`OrderDto`**\n\n"
                + "> [新增]  `OrderDto.address.street`  说明:  街道  类型:  String"), followUp);
        assertTrue(out.contains("总共发送 1 条 API 变更通知"), out);
    }
}
