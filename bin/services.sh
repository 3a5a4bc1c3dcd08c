#!/usr/bin/env bash
# 安装（缺少时）并启动 aolai 所需的 MariaDB 与 Redis，仅监听本机回环地址
# Installs (when missing) and starts MariaDB and Redis on loopback; does nothing when they run.
set -e
DB_NAME=${DB_NAME:-aolai}
DB_USER=${DB_USER:-aolai}
DB_PASS=${DB_PASS:-aolai}

if ! dpkg -s mariadb-server redis-server >/dev/null 2>&1; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q mariadb-server redis-server
fi

if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
	redis-server --bind 127.0.0.1 --port 6379 --dir /tmp --daemonize yes
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	mariadbd-safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &
	for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

mariadb -e "CREATE DATABASE IF NOT EXISTS $DB_NAME;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASS';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASS';
GRANT ALL ON \`$DB_NAME%\`.* TO '$DB_USER'@'localhost';
GRANT ALL ON \`$DB_NAME%\`.* TO '$DB_USER'@'127.0.0.1';"
for i in $(seq 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
