-- Schema for the tables and sequences that the project's SQL names (H2 2.2.224, MODE=Oracle).
-- Safe to run again: every statement is "if not exists". Loaded by the JDBC URL's
-- INIT=RUNSCRIPT FROM 'classpath:lesb-schema.sql'. No rows: the registry, handler, bus-address and
-- dbid rows (be3u.app_para csbh='dbid', dwlesb.uddiaddress, ...) are per deployment.

create schema if not exists dwlesb;
create schema if not exists dwpublish;
create schema if not exists be3u;
create schema if not exists sep;

-- ===================================================================== be3u
-- System parameters; AppIdUtil.initActrualDBID reads csz of csbh 'dbid' (this database's id).
create table if not exists be3u.app_para (
    csbh varchar2(100),
    csz  varchar2(4000)
);

-- ===================================================================== sep
-- System parameters; TSUtil and ESBMongoDBConfigBean look for csbh 'support_archive_ts' = 'true'.
create table if not exists sep.syspara (
    csbh varchar2(100),
    csz  varchar2(4000)
);

-- MongoDB archive settings as name/value rows (ESBMongoDBConfigBean).
create table if not exists sep.mongodb_config (
    csm varchar2(100),
    csz varchar2(4000)
);

-- ===================================================================== dwlesb
-- Sequences read by DBUtil.getSequence (select NAME.nextval from dual). Values are 16 digits with a
-- non-zero first digit, so seqids compare as fixed-width strings and "0" + substring(1) never
-- equals a real seqid (TempControl, TempNewsControl).
create sequence if not exists dwlesb.j_sending_msg_seq start with 1000000000000000 maxvalue 9999999999999999;
create sequence if not exists dwlesb.j_receiving_msg_seq start with 1000000000000000 maxvalue 9999999999999999;
create sequence if not exists dwlesb.tsid_seq start with 1000000000000000 maxvalue 9999999999999999;

-- Bus address (UddiClient.initUddiAddress; first row used).
create table if not exists dwlesb.uddiaddress (
    uddiaddress varchar2(1000)
);

-- Bus address and protocol per esbid (UddiClient.getUddiAddressByTenantId, isHttpsProtocal).
create table if not exists dwlesb.uddiaddress_esbid (
    esbid       varchar2(100),
    uddiaddress varchar2(1000),
    protocal    varchar2(20)
);

-- Services this application provides (ServiceRegistry, GetEngineInfo.gEngineService).
create table if not exists dwlesb.serviceregistry (
    servicename   varchar2(200),
    operationname varchar2(200),
    serviceclass  varchar2(400),
    servicemethod varchar2(200),
    availableflag varchar2(10),
    remarks       varchar2(4000)
);

-- One row per service call (RecordLog).
create table if not exists dwlesb.biz_log (
    id        varchar2(64) primary key,
    czlx      varchar2(100),
    ywdx      varchar2(400),
    jbsj      date,
    jbr       varchar2(100),
    ywsj      varchar2(400),
    input     clob,
    output    clob,
    starttime date,
    endtime   date
);

-- Handler class/method per target appid and message type (HandleConfigUtil.initHandMethd).
create table if not exists dwlesb.msghandleconfig (
    appid           varchar2(100),
    msgtype         varchar2(100),
    msghandleclass  varchar2(400),
    msghandlemethod varchar2(200)
);

-- Sending side, new messages (STempMsg; moved to the buffer by STempToBufferThread).
create table if not exists dwlesb.j_sending_msg_temp (
    seqid            varchar2(100) primary key,
    sourceappid      varchar2(100),
    sourcejgtz       varchar2(100),
    sourceactualdbid varchar2(100),
    targetappid      varchar2(100),
    targetjgtz       varchar2(100),
    msgtype          varchar2(100),
    msgabstract      varchar2(200),
    msgcreatetime    date,
    msgcontent       blob,
    failtimes        number,
    lastfailtime     date,
    lastfailinfo     varchar2(4000)
);

-- Sending side, last seqid moved from temp to buffer per chain (TempControl).
create table if not exists dwlesb.j_sending_msg_tc (
    sourceappid      varchar2(100),
    sourceactualdbid varchar2(100),
    targetappid      varchar2(100),
    targetjgtz       varchar2(100),
    lastseqid        varchar2(100),
    primary key (sourceappid, sourceactualdbid, targetappid, targetjgtz)
);

-- Sending side, chained messages waiting to be sent (SBufferMsg, MsgSendThread).
create table if not exists dwlesb.j_sending_msg_buffer (
    seqid            varchar2(100) primary key,
    sourceappid      varchar2(100),
    sourcejgtz       varchar2(100),
    sourceactualdbid varchar2(100),
    targetappid      varchar2(100),
    targetjgtz       varchar2(100),
    msgtype          varchar2(100),
    msgabstract      varchar2(200),
    msgcreatetime    date,
    msgcontent       blob,
    lastseqid        varchar2(100),
    failtimes        number,
    lastfailtime     date,
    lastfailinfo     varchar2(4000)
);

-- Sending side, last seqid sent per chain (BufferControl).
create table if not exists dwlesb.j_sending_msg_control (
    sourceappid      varchar2(100),
    sourceactualdbid varchar2(100),
    targetappid      varchar2(100),
    targetjgtz       varchar2(100),
    lastseqid        varchar2(100),
    primary key (sourceappid, sourceactualdbid, targetappid, targetjgtz)
);

-- Sending side, sent messages (MsgSendThread.insertFromBufferToHis).
create table if not exists dwlesb.j_sending_msg_his (
    seqid            varchar2(100),
    sourceappid      varchar2(100),
    sourcejgtz       varchar2(100),
    sourceactualdbid varchar2(100),
    targetappid      varchar2(100),
    targetjgtz       varchar2(100),
    msgtype          varchar2(100),
    msgabstract      varchar2(200),
    msgcreatetime    date,
    msgcontent       blob,
    lastseqid        varchar2(100),
    sendtime         date,
    sendresult       varchar2(10),
    failtimes        number,
    lastfailinfo     varchar2(4000)
);

-- Receiving side, messages waiting to be handled (ServerMsgConvert, MsgHandleThread). The key makes
-- a redelivered message fail as a duplicate, which RegularMsgListener turns into RepeatException.
create table if not exists dwlesb.j_receiving_msg_buffer (
    sourceseqid      varchar2(100),
    sourceappid      varchar2(100),
    sourcejgtz       varchar2(100),
    sourceactualdbid varchar2(100),
    targetappid      varchar2(100),
    targetjgtz       varchar2(100),
    msgtype          varchar2(100),
    msgabstract      varchar2(200),
    msgcreatetime    date,
    msgcontent       blob,
    sourcelastseqid  varchar2(100),
    msgreceivetime   date,
    failtimes        number,
    lastfailtime     date,
    lastfailinfo     varchar2(4000),
    primary key (sourceseqid, sourceappid, sourceactualdbid)
);

-- Receiving side, last handled seqid per chain (MsgHandleControl).
create table if not exists dwlesb.j_receiving_msg_control (
    sourceappid      varchar2(100),
    sourceactualdbid varchar2(100),
    targetappid      varchar2(100),
    targetjgtz       varchar2(100),
    lastsourceseqid  varchar2(100),
    primary key (sourceappid, sourceactualdbid, targetappid, targetjgtz)
);

-- Receiving side, handled messages and messages not meant for this system (ServerMsgConvert).
create table if not exists dwlesb.j_receiving_msg_his (
    sourceseqid      varchar2(100),
    sourceappid      varchar2(100),
    sourcejgtz       varchar2(100),
    sourceactualdbid varchar2(100),
    targetappid      varchar2(100),
    targetjgtz       varchar2(100),
    msgtype          varchar2(100),
    msgabstract      varchar2(200),
    msgcreatetime    date,
    msgcontent       blob,
    sourcelastseqid  varchar2(100),
    msgreceivetime   date,
    msghandletime    date,
    handleresult     varchar2(10),
    failtimes        number,
    lastfailinfo     varchar2(4000)
);

-- Transaction services: credential, request/result/commission payloads (TSUtil, TSDataUtil,
-- TSEngine, NewProcessByServiceThread). Modes: 1 varchar (base64), 2 blob, 3 clob.
create table if not exists dwlesb.tradingcredential (
    tsid          varchar2(100) primary key,
    tacabstract   varchar2(64),
    tsflag        varchar2(10),
    tfcflag       varchar2(10),
    otoinitflag   varchar2(10),
    tacmode       varchar2(10),
    trcmode       varchar2(10),
    tfcmode       varchar2(10),
    tacvarchar    varchar2(4000),
    trcvarchar    varchar2(4000),
    tfcvarchar    varchar2(4000),
    tac           clob,
    trc           clob,
    tfc           clob,
    tacblob       blob,
    trcblob       blob,
    tfcblob       blob,
    create_time   date,
    trc_set_time  date,
    tfc_set_time  date,
    esb_req_appid varchar2(100)
);

-- Transaction services: archive flag per tsid, '0' live, '1' archived (TSUtil).
create table if not exists dwlesb.tradingarchiving (
    tsid varchar2(100) primary key,
    gdbz varchar2(10)
);

-- Transaction services: receive tasks waiting on a tsid (TIO registers, TSUtil fires).
create table if not exists dwlesb.tapregister (
    tappiid varchar2(100),
    tsid    varchar2(100)
);

-- ===================================================================== dwpublish
-- Sequence for news seqids (PTempNews, TempNewsControl); same width rule as above.
create sequence if not exists dwpublish.j_publish_news_seq start with 1000000000000000 maxvalue 9999999999999999;

-- Publisher, new news (PTempNews; moved to the buffer by PTempNewsToBufferThread).
create table if not exists dwpublish.j_publish_news_temp (
    seqid               varchar2(100) primary key,
    publisherid         varchar2(100),
    publisherjgtz       varchar2(100),
    publisheractualdbid varchar2(100),
    newsname            varchar2(200),
    eventname           varchar2(200),
    newscontent         blob,
    createtime          date,
    failtimes           number,
    lastfailtime        date,
    lastfailinfo        varchar2(4000)
);

-- Publisher, last seqid moved from temp to buffer (TempNewsControl).
create table if not exists dwpublish.j_publish_news_tc (
    publisherid         varchar2(100),
    publisheractualdbid varchar2(100),
    lastseqid           varchar2(100),
    primary key (publisherid, publisheractualdbid)
);

-- Publisher, chained news waiting to be published (PBufferNews, NewsPublishThread).
create table if not exists dwpublish.j_publish_news_buffer (
    seqid               varchar2(100) primary key,
    publisherid         varchar2(100),
    publisherjgtz       varchar2(100),
    publisheractualdbid varchar2(100),
    newsname            varchar2(200),
    eventname           varchar2(200),
    newscontent         blob,
    createtime          date,
    lastseqid           varchar2(100)
);

-- Publisher, last seqid published to all subscribers (PBufferNewsControl).
create table if not exists dwpublish.j_publish_news_bc (
    publisherid         varchar2(100),
    publisheractualdbid varchar2(100),
    lastseqid           varchar2(100),
    primary key (publisherid, publisheractualdbid)
);

-- Publisher, progress per subscriber (PublishNewsControl).
create table if not exists dwpublish.j_publish_news_control (
    publisherid         varchar2(100),
    publisheractualdbid varchar2(100),
    subscriberid        varchar2(100),
    subscriberjgtz      varchar2(100),
    lastsuccessseqid    varchar2(100),
    currentfailseqid    varchar2(100),
    failtimes           number,
    currentfailtime     date,
    currentfailinfo     varchar2(4000),
    primary key (publisherid, publisheractualdbid, subscriberid, subscriberjgtz)
);

-- Publisher, published news (NewsPublishThread.insertSuccessFromBuffer).
create table if not exists dwpublish.j_publish_news_his (
    seqid               varchar2(100),
    publisherid         varchar2(100),
    publisherjgtz       varchar2(100),
    publisheractualdbid varchar2(100),
    newsname            varchar2(200),
    eventname           varchar2(200),
    newscontent         blob,
    createtime          date,
    lastseqid           varchar2(100),
    publishresult       varchar2(10),
    publishtime         date,
    failtimes           number,
    lastfailinfo        varchar2(4000)
);

-- Subscriber, news waiting to be handled (NewsConvert, NewsHandleThread). The key makes a
-- redelivered news fail as a duplicate, which JNewsListener turns into RepeatException.
create table if not exists dwpublish.j_subscribe_news_buffer (
    publishseqid        varchar2(100),
    publisherid         varchar2(100),
    publisherjgtz       varchar2(100),
    publisheractualdbid varchar2(100),
    subscriberid        varchar2(100),
    subscriberjgtz      varchar2(100),
    newsname            varchar2(200),
    eventname           varchar2(200),
    newscontent         blob,
    createtime          date,
    publishlastseqid    varchar2(100),
    accepttime          date,
    handlefailtimes     number,
    lastfailtime        date,
    lastfailinfo        varchar2(4000),
    primary key (publishseqid, publisherid, publisheractualdbid, subscriberid, subscriberjgtz)
);

-- Subscriber, last handled seqid per publisher (NewsHandleControl).
create table if not exists dwpublish.j_subscribe_news_control (
    publisherid         varchar2(100),
    publisheractualdbid varchar2(100),
    subscriberid        varchar2(100),
    subscriberjgtz      varchar2(100),
    lastsourceseqid     varchar2(100),
    primary key (publisherid, publisheractualdbid, subscriberid, subscriberjgtz)
);

-- Subscriber, handled news and news not meant for this system (NewsConvert, NewsHandleThread).
create table if not exists dwpublish.j_subscribe_news_his (
    publishseqid        varchar2(100),
    publisherid         varchar2(100),
    publisherjgtz       varchar2(100),
    publisheractualdbid varchar2(100),
    subscriberid        varchar2(100),
    subscriberjgtz      varchar2(100),
    newsname            varchar2(200),
    eventname           varchar2(200),
    newscontent         blob,
    createtime          date,
    publishlastseqid    varchar2(100),
    accepttime          date,
    handleresult        varchar2(10),
    handletime          date,
    handlefailtimes     number,
    lastfailinfo        varchar2(4000)
);

-- Subscriber, handler per news and event, with an ignore switch '1' (HandleConfigUtil).
create table if not exists dwpublish.news_handle_config (
    subscriberid     varchar2(100),
    newsname         varchar2(200),
    eventname        varchar2(200),
    newshandleclass  varchar2(400),
    newshandlemethod varchar2(200),
    ignored          varchar2(10)
);

-- Subscriber, handler per news type (HandleConfigUtil fallback, SUBClient.handleMsgMal).
create table if not exists dwpublish.news_function (
    subscriberid     varchar2(100),
    newstypeid       varchar2(200),
    newshandleclass  varchar2(400),
    newshandlemethod varchar2(200)
);
