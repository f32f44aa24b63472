/*
 * Checks OverlapNotificationFilter.apply, which, depending on DtoOverlapMode, drops either the API
 * parameter notices or the DTO class notices that report the same DTO field change. Every report
 * here touches the same endpoint, POST /users, and those with a field change share one added
 * field.
 */
package com.fenralor.notify;

import com.fenralor.api.model.ApiChangeKind;
import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.model.ParameterChange;
import com.fenralor.config.DtoOverlapMode;
import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ClassChangeKind;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.ClassType;
import com.fenralor.model.FieldChange;
import com.fenralor.model.FieldInfo;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OverlapNotificationFilterTest {

    private static final FieldChange ADDED = FieldChange.added(new FieldInfo("zip", "String", "邮编"));
    private static final ApiEndpoint POST_USERS = new ApiEndpoint("POST", "/users", "UserController.java", null, null);

    /**
     * Builds a class report that lists POST /users as an input impact. Without a field change it
     * is a rename-only report with no fields.
     */
    private static ClassChangeReport classReport(String name, ClassType type, boolean withFieldChange) {
        ClassChangeReport report = new ClassChangeReport(name, null, type,
                withFieldChange ? ClassChangeKind.FIELDS_ONLY : ClassChangeKind.RENAME_ONLY, name + ".java", false, "");
        if (withFieldChange) {
            report.addFieldChange(ADDED);
        }
        report.addInputImpact(POST_USERS);
        return report;
    }

    /**
     * Builds a PARAM_CHANGED report for POST /users with one change from the given source.
     * parentDto ties the change to a DTO class, and null ties it to none.
     */
    private static EndpointChangeReport apiReport(String source, String parentDto) {
        EndpointChangeReport report = new EndpointChangeReport(ApiChangeKind.PARAM_CHANGED, "POST", null, "/users",
                null, "UserController.java", "UserController", "");
        report.addParameterChange(new ParameterChange(source, ADDED, parentDto, "dto"));
        return report;
    }

    private final ClassChangeReport userDto = classReport("UserDto", ClassType.DTO, true);
    private final ClassChangeReport renamedDto = classReport("RoleDto", ClassType.DTO, false);
    private final ClassChangeReport userVo = classReport("UserVo", ClassType.VO, true);
    private final EndpointChangeReport bodyChange = apiReport("body", "UserDto");
    private final EndpointChangeReport queryChange = apiReport("query", null);
    private final List<ClassChangeReport> classes = List.of(userDto, renamedDto, userVo);
    private final List<EndpointChangeReport> apis = List.of(bodyChange, queryChange);

    @Test
    void classOnlyDropsTheApiReportsThatRepeatADtoClassReport() {
        // bodyChange is tied to UserDto, which has its own DTO class report, so it goes.
        // queryChange is tied to no DTO and stays.
        OverlapNotificationFilter.FilterResult result = OverlapNotificationFilter.apply(classes, apis, DtoOverlapMode.CLASS_ONLY, null);
        assertEquals(classes, result.classReports());
        assertEquals(List.of(queryChange), result.apiReports());
    }

    @Test
    void apiOnlyDropsTheDtoClassReportsThatAnApiReportCovers() {
        OverlapNotificationFilter.FilterResult result = OverlapNotificationFilter.apply(classes, apis, DtoOverlapMode.API_ONLY, null);
        // UserDto is dropped because bodyChange covers it. RoleDto, named by no API report, and
        // UserVo, a VO, both stay.
        assertEquals(List.of(renamedDto, userVo), result.classReports());
        assertEquals(apis, result.apiReports());

        // The follow-up's parameter change still names OrderDto, yet it removes UserDto, the DTO
        // passed to dtoFollowUp.
        EndpointChangeReport followUp = EndpointChangeReport.dtoFollowUp(apiReport("body", "OrderDto"), "UserDto");
        assertEquals(List.of(renamedDto, userVo), OverlapNotificationFilter.apply(classes, List.of(followUp),
                DtoOverlapMode.API_ONLY, null).classReports(), "a follow-up names its DTO directly");
        assertEquals(classes, OverlapNotificationFilter.apply(classes, List.of(queryChange),
                DtoOverlapMode.API_ONLY, null).classReports());
    }
}
