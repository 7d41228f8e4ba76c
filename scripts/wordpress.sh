#!/usr/bin/env bash
# Installs and starts a local WordPress blog at http://localhost/wordpress/ (user admin, password
# briteria-pass) with the category "News": a blog server to try Briteria against, and the one the
# publishing tests use. Idempotent: run it again to start what has stopped.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
if ! dpkg -s wordpress mariadb-server php-xml curl > /dev/null 2>&1; then
	apt-get update -qq
	apt-get install -y -qq wordpress mariadb-server php-xml curl > /dev/null
fi

mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
if ! mysqladmin ping --silent > /dev/null 2>&1; then
	(mysqld_safe > /dev/null 2>&1 &)
	for i in $(seq 60); do mysqladmin ping --silent > /dev/null 2>&1 && break; sleep 1; done
fi
mysql -e "CREATE DATABASE IF NOT EXISTS wordpress;
	CREATE USER IF NOT EXISTS 'wordpress'@'localhost' IDENTIFIED BY 'wordpress';
	GRANT ALL ON wordpress.* TO 'wordpress'@'localhost'; FLUSH PRIVILEGES;"

cat > /etc/wordpress/config-localhost.php <<'PHP'
<?php
define('DB_NAME', 'wordpress');
define('DB_USER', 'wordpress');
define('DB_PASSWORD', 'wordpress');
define('DB_HOST', 'localhost');
define('WP_CONTENT_DIR', '/var/lib/wordpress/wp-content');
PHP
cat > /etc/apache2/conf-available/wordpress.conf <<'CONF'
Alias /wordpress/wp-content /var/lib/wordpress/wp-content
Alias /wordpress /usr/share/wordpress
<Directory /usr/share/wordpress>
	Options FollowSymLinks
	AllowOverride Limit Options FileInfo
	DirectoryIndex index.php
	Require all granted
</Directory>
<Directory /var/lib/wordpress/wp-content>
	Options FollowSymLinks
	Require all granted
</Directory>
CONF
a2enconf -q wordpress > /dev/null
mkdir -p /var/lib/wordpress/wp-content/uploads
chown -R www-data:www-data /var/lib/wordpress/wp-content/uploads
if apachectl status > /dev/null 2>&1 || pgrep -x apache2 > /dev/null; then apachectl -k graceful 2> /dev/null; else apachectl start 2> /dev/null; fi
for i in $(seq 30); do curl -s -o /dev/null http://localhost/wordpress/wp-login.php && break; sleep 1; done

if ! mysql wordpress -e "SELECT 1 FROM wp_users LIMIT 1" > /dev/null 2>&1; then
	curl -s -o /dev/null --data-urlencode weblog_title="Briteria Test Blog" --data-urlencode user_name=admin \
		--data-urlencode admin_password=briteria-pass --data-urlencode admin_password2=briteria-pass \
		--data-urlencode pw_weak=1 --data-urlencode admin_email=admin@localhost.localdomain \
		"http://localhost/wordpress/wp-admin/install.php?step=2"
fi
curl -s -o /dev/null -H "Content-Type: text/xml" --data "<?xml version=\"1.0\"?><methodCall><methodName>wp.newCategory</methodName><params>
	<param><value><int>1</int></value></param><param><value><string>admin</string></value></param>
	<param><value><string>briteria-pass</string></value></param>
	<param><value><struct><member><name>name</name><value><string>News</string></value></member></struct></value></param>
	</params></methodCall>" http://localhost/wordpress/xmlrpc.php
