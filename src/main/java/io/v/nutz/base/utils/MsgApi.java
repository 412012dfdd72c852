package io.v.nutz.base.utils;

import java.util.List;
import java.util.Map;

import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.util.NutMap;

@IocBean
public class MsgApi {

    public enum sendTool {
        wechat_enterprise
    }

    /**
     * The message gateway's address, from the settings.
     */
    @Inject("java:$conf.get('msg.gateway')")
    private String gateway;

    /**
     * Posts the content to the gateway once for each user ({"touser": loginname}) and each tool
     * ({"tool": name}).
     */
    public void sendMsg(String content, List<Map> users, List<Map> tools) {
        for (Map user : users) {
            for (Map tool : tools) {
                NutMap msg = new NutMap(user);
                msg.putAll(tool);
                msg.put("content", content);
                Http.post3(gateway, Json.toJson(msg, JsonFormat.compact()), Header.create().asJsonContentType(), 5000);
            }
        }
    }
}
