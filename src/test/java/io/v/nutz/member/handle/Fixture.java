/*
 * Base class for the workflow tests. Its static setup starts an HTTP receiver at the msg.gateway
 * address from the settings, so MsgApi's posts land here; each JSON body is parsed and appended to
 * messages. The helpers insert users with optional roles, bind a Shiro login on the current
 * thread, build Audit inputs and read rows back through the shared ViResource Dao. told() then
 * matches the kept messages exactly, and school reviewer roles are wiped before and after each
 * test class.
 */
package io.v.nutz.member.handle;

import io.v.nutz.member.UserMode;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ViResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.entity.Record;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/**
 * Users, logins and reads for the workflow tests, and a receiver at the message gateway's address
 * that keeps what MsgApi posts.
 */
public abstract class Fixture {

    /**
     * Role ids passed to user() to make reviewers: for applications, for changes, and at school
     * level.
     */
    static final String APPLY_UNION_ROLE = "9c1f19e385914fef82bc35da7c9ded36";
    static final String CHANGE_UNION_ROLE = "5d342e614e9a48288d50154bcdcc75d3";
    static final String SCHOOL_ROLE = "791e2410bd0c44aa84bfad120a7b57c7";
    static final Dao dao = ViResource.dao;
    /**
     * Copy-on-write because the server's handler thread appends while the test thread reads. It is
     * never cleared, so tests compare sizes or search for exact entries.
     */
    static final List<NutMap> messages = new CopyOnWriteArrayList<>();
    /**
     * While set, the receiver drops each request unanswered, as a gateway that is down.
     */
    static volatile boolean gatewayDown;

    static {
        // The setting must hold a URL with host, port and path, since all three are used to bind
        // and route.
        URI gateway = URI.create(ViResource.ioc.get(PropertiesProxy.class, "conf").get("msg.gateway"));
        try {
            // Backlog 0 lets the JDK choose its default; the server is never stopped and lives as
            // long as the JVM.
            HttpServer server = HttpServer.create(new InetSocketAddress(gateway.getHost(), gateway.getPort()), 0);
            server.createContext(gateway.getPath(), exchange -> {
                // While down, the body is left unread and no status is sent, so closing the
                // exchange ends the connection with no response.
                if (!gatewayDown) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    messages.add(Json.fromJson(NutMap.class, body));
                    // -1 declares an empty response body.
                    exchange.sendResponseHeaders(200, -1);
                }
                exchange.close();
            });
            server.start();
        } catch (IOException e) {
            // A failed bind, such as a port already in use, fails class initialization and with it
            // every subclass test.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * School reviewers are found in every union: each test class has only its own.
     */
    @BeforeClass
    @AfterClass
    public static void clearSchoolReviewers() {
        // The condition has no union, so school reviewer roles from every union are deleted,
        // including those left by earlier classes.
        dao.clear("sys_user_role", Cnd.where("roleId", "=", SCHOOL_ROLE));
    }

    /**
     * Each user gets its own unit derived from its id and welfareMember 1. The loginname is the
     * name plus the full id, so it is unique.
     */
    static String user(String name, String unionid, String roleId) {
        String id = R.UU32();
        dao.insert("sys_user", Chain.make("id", id).add("loginname", name + id).add("username", name)
                .add("unitid", "unit-" + id).add("unionid", unionid).add("welfareMember", 1));
        if (roleId != null) {
            dao.insert("sys_user_role", Chain.make("userId", id).add("roleId", roleId).add("unionid", unionid));
        }
        return id;
    }

    /**
     * Replaces whatever subject this thread held; the steps read the acting user from here.
     */
    static void login(String userId) {
        Sys_user user = dao.fetch(Sys_user.class, userId);
        ThreadContext.bind(new Subject.Builder(new DefaultSecurityManager())
                .principals(new SimplePrincipalCollection(user, "test")).authenticated(true).buildSubject());
    }

    static Audit audit(boolean pass) {
        Audit audit = new Audit();
        audit.setAuditPass(pass);
        return audit;
    }

    /**
     * Reads the raw row, bypassing the user cache, so columns with no getter are visible; null
     * when no row matches.
     */
    static Record row(String table, String id) {
        return dao.fetch(table, Cnd.where("id", "=", id));
    }

    static String loginname(String userId) {
        return row("sys_user", userId).getString("loginname");
    }

    /**
     * The task of one record at one step, or null if none was pushed.
     */
    static Record todo(String bizId, String bizType) {
        return dao.fetch("todo_task", Cnd.where("bizId", "=", bizId).and("bizType", "=", bizType));
    }

    /**
     * Compares whole maps, so an extra key, another tool or different text gives false; the
     * loginname is read fresh from the table.
     */
    static boolean told(String userId, String content) {
        return messages.contains(NutMap.NEW().setv("touser", loginname(userId)).setv("tool", "wechat_enterprise").setv("content", content));
    }

    /**
     * True if any role row links the user to the member role.
     */
    static boolean isMember(String userId) {
        return dao.count("sys_user_role", Cnd.where("userId", "=", userId).and("roleId", "=", UserMode.MEMBER_ROLE_ID)) > 0;
    }
}
