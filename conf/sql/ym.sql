-- The domain admin DB that server.utils.ym.DomainAdminDbHelper reads and updates, with only the
-- columns its domain and account digests need. status 1 is normal (100: being migrated; an account
-- of status 5 is not migrated), sys_ver 0 the source system and 1 the target; account_type 0 is a
-- person, any other a mail list, whose members are in maillist_member.
CREATE TABLE domain (domain_id int PRIMARY KEY AUTO_INCREMENT, domain_name varchar(255) UNIQUE,
    status int DEFAULT 1, sys_ver int DEFAULT 0, exp_time datetime NULL, org_coremail_id varchar(64),
    org_name varchar(255), addr_visible int DEFAULT 0, notify_title varchar(255), notify_content text,
    cos_id int DEFAULT 1, account_num_limit int DEFAULT 0);
CREATE TABLE account (account_id bigint PRIMARY KEY AUTO_INCREMENT, domain_id int, account_name varchar(255),
    status int DEFAULT 1, account_type int DEFAULT 0, junk_filter int DEFAULT 0);
CREATE TABLE maillist_member (list_id bigint, domain_id int, member_id bigint);
-- the example source store's domains (examples/source) with their accounts; team@example.org is a
-- mail list of dave and erin (domain.json mailLists)
INSERT INTO domain (domain_id, domain_name, org_coremail_id, org_name) VALUES (1, 'example.com', '21', 'Example'),
    (2, 'example.org', '22', 'Example Org');
INSERT INTO account (account_id, domain_id, account_name, account_type) VALUES (1, 1, 'alice', 0), (2, 1, 'bob', 0),
    (3, 1, 'carol', 0), (4, 2, 'dave', 0), (5, 2, 'erin', 0), (6, 2, 'team', 1);
INSERT INTO maillist_member (list_id, domain_id, member_id) VALUES (6, 2, 4), (6, 2, 5);
