var ioc = {
    conf : {
        type : "org.nutz.ioc.impl.PropertiesProxy",
        fields : {
            paths : ["app.properties"]
        }
    },
    dataSource : {
        type : "org.nutz.dao.impl.SimpleDataSource",
        fields : {
            jdbcUrl : {java : "$conf.get('db.url')"},
            username : {java : "$conf.get('db.username')"},
            password : {java : "$conf.get('db.password')"}
        }
    },
    dao : {
        type : "org.nutz.dao.impl.NutDao",
        args : [{refer : "dataSource"}]
    },
    MemberApplyRecord : {
        type : "io.v.nutz.service.impl.ViServiceImpl",
        fields : {
            dao : {refer : "dao"}
        }
    }
};
