create table if not exists sms_supplier_account (
    id bigint auto_increment primary key,
    app_id bigint,
    tenant_id bigint,
    supplier varchar(32),
    account varchar(128),
    password varchar(255),
    sms_version varchar(32),
    product_id varchar(64),
    enabled tinyint(1),
    create_time datetime(6),
    update_time datetime(6)
);

create table if not exists sms_signature (
    id bigint auto_increment primary key,
    signature varchar(64),
    remark varchar(255),
    enabled tinyint(1),
    create_time datetime(6),
    update_time datetime(6)
);

create table if not exists sms_template (
    id bigint auto_increment primary key,
    app_id bigint,
    tenant_id bigint,
    code varchar(64),
    name varchar(128),
    type varchar(16),
    content varchar(1024),
    remark varchar(255),
    signature varchar(64),
    enabled tinyint(1),
    audited tinyint(1),
    create_time datetime(6),
    update_time datetime(6)
);

create table if not exists sms_template_audit (
    id bigint auto_increment primary key,
    code varchar(64),
    external_code varchar(64),
    supplier varchar(32),
    status varchar(32),
    audit_result varchar(255),
    audit_reason varchar(255),
    create_time datetime(6),
    update_time datetime(6)
);

create table if not exists sms_send_record (
    id bigint auto_increment primary key,
    app_id bigint,
    tenant_id bigint,
    out_id varchar(64),
    phone varchar(32),
    template_code varchar(64),
    content varchar(1024),
    status int,
    send_code varchar(64),
    message varchar(1024),
    send_request_id varchar(64),
    send_biz_id varchar(64),
    send_time datetime,
    report_time datetime,
    success tinyint(1) not null default 0,
    err_code varchar(64),
    err_msg varchar(255),
    sms_size varchar(16),
    create_time datetime,
    update_time datetime
);

create table if not exists sms_send_record_history like sms_send_record;

create table if not exists email_template (
    id bigint auto_increment primary key,
    app_id bigint,
    template_code varchar(64),
    template_name varchar(128),
    template_type int,
    template_content text,
    file_id bigint default 0,
    subject varchar(255),
    sender_name varchar(128),
    create_time datetime,
    update_time datetime
);

create table if not exists email_send_record (
    id bigint auto_increment primary key,
    app_id bigint,
    tenant_id bigint,
    out_id varchar(64),
    email varchar(1024),
    subject varchar(255),
    sender_name varchar(128),
    content longtext,
    file_id bigint default 0,
    email_attachments text,
    status int,
    err_msg varchar(255),
    remark varchar(512),
    create_time datetime,
    update_time datetime
);

create table if not exists email_send_record_history like email_send_record;

create table if not exists mobile_limit_config (
    id bigint auto_increment primary key,
    mobile varchar(32),
    status int
);

create table if not exists tenant_limit_config (
    id bigint auto_increment primary key,
    tenant_id bigint,
    status int
);
