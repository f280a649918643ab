-- The eYou tables that utils.EYouContactsMigrateUtils (eyou5 mode) and utils.anning.EYouNetFileGenerator
-- read, with only the columns they read. domain_key and acct_key are read with "select *": the name
-- comes first, the id second.
CREATE TABLE domain_key (domain_name varchar(255), domain_id int);
CREATE TABLE acct_key (acct_name varchar(255), acct_id int, domain_id int, acct_type int);
CREATE TABLE user_contacts_key (acct_id int, contacts_id int, contacts_name varchar(255));
CREATE TABLE user_contacts_group (acct_id int, contacts_group_id int, group_name varchar(255));
CREATE TABLE user_contacts_assoc (acct_id int, contacts_id int, contacts_group_id int);
CREATE TABLE user_contacts_extend (acct_id int, contacts_id int, element_key varchar(64), element_value varchar(1024));
CREATE TABLE plugin_user_storage_folder (acct_id int, plugin_user_storage_folder_id int, parent_folder_id int,
    folder_name varchar(255));
-- file_id is "<prefix>-<stored name>_<suffix>"; the times are in seconds (or ms) since 1970
CREATE TABLE plugin_user_storage_index (acct_id int, plugin_user_storage_folder_id int, file_name varchar(255),
    file_id varchar(255), create_time bigint, modify_time bigint);
