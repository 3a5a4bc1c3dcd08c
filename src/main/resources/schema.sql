-- aolai 启动时执行：元数据表GMETA及FIELD、ACTION、CERT

-- 元数据：每行描述一个表的一列
CREATE TABLE IF NOT EXISTS GMETA (
	META_TABLE varchar(64) NOT NULL,
	META_FIELD varchar(64) NOT NULL,
	META_ALIAS varchar(64) NOT NULL DEFAULT '',
	META_NAME varchar(128) NOT NULL DEFAULT '',
	META_TYPE varchar(64) NOT NULL DEFAULT '',
	META_NULL char(1) NOT NULL DEFAULT '0',
	META_I18N char(1) NOT NULL DEFAULT '0',
	META_PKEY char(1) NOT NULL DEFAULT '0',
	META_WIDTH int NOT NULL DEFAULT 0,
	META_DEFAULT varchar(128) NOT NULL DEFAULT '',
	META_SORT int NOT NULL DEFAULT 0,
	PRIMARY KEY (META_TABLE, META_FIELD)
);

INSERT IGNORE INTO GMETA (META_TABLE, META_FIELD, META_ALIAS, META_NAME, META_TYPE, META_NULL, META_I18N, META_PKEY, META_WIDTH, META_DEFAULT, META_SORT) VALUES
('FIELD', 'FIELD_URI', 'fieldUri', '请求URI', 'varchar(64)', '1', '0', '1', 120, '', 1),
('FIELD', 'FIELD_ALIAS', 'fieldAlias', '列别名', 'varchar(64)', '1', '0', '1', 120, '', 2),
('FIELD', 'FIELD_NAME', 'fieldName', '列名称', 'varchar(64)', '0', '0', '0', 120, '', 3),
('FIELD', 'FIELD_WIDTH', 'fieldWidth', '列宽', 'int', '0', '0', '0', 80, '', 4),
('FIELD', 'FIELD_SORT', 'fieldSort', '排序', 'int', '0', '0', '0', 80, '', 5),
('ACTION', 'ACT_URI', 'actUri', '请求URI', 'varchar(128)', '1', '0', '1', 160, '', 1),
('ACTION', 'ACT_APP', 'actApp', '应用码', 'varchar(32)', '1', '0', '1', 80, '', 2),
('ACTION', 'ACT_STATE', 'actState', '状态', 'char(1)', '1', '0', '0', 60, '''1''', 3),
('ACTION', 'ACT_MARK', 'actMark', '标记', 'char(1)', '1', '0', '0', 60, '''0''', 4),
('ACTION', 'ACT_PERMIT', 'actPermit', '授权', 'text', '0', '0', '0', 200, '', 5),
('CERT', 'CERT_ID', 'certId', '证书号', 'varchar(64)', '1', '0', '1', 120, '', 1),
('CERT', 'CERT_KEY', 'certKey', '证书密钥', 'varchar(128)', '1', '0', '0', 200, '', 2),
('CERT', 'CERT_STATE', 'certState', '状态', 'char(1)', '1', '0', '0', 60, '''1''', 3);

-- 自定义列：每个请求URI的列
CREATE TABLE IF NOT EXISTS FIELD (
	FIELD_URI varchar(64) NOT NULL,
	FIELD_ALIAS varchar(64) NOT NULL,
	FIELD_NAME varchar(64),
	FIELD_WIDTH int,
	FIELD_SORT int,
	PRIMARY KEY (FIELD_URI, FIELD_ALIAS)
);

-- 应用的功能（请求URI）
CREATE TABLE IF NOT EXISTS ACTION (
	ACT_URI varchar(128) NOT NULL,
	ACT_APP varchar(32) NOT NULL,
	ACT_STATE char(1) NOT NULL DEFAULT '1',
	ACT_MARK char(1) NOT NULL DEFAULT '0',
	ACT_PERMIT text,
	PRIMARY KEY (ACT_URI, ACT_APP)
);

-- 第三方证书
CREATE TABLE IF NOT EXISTS CERT (
	CERT_ID varchar(64) NOT NULL,
	CERT_KEY varchar(128) NOT NULL,
	CERT_STATE char(1) NOT NULL DEFAULT '1',
	PRIMARY KEY (CERT_ID)
);
