-- The address-book tables of the mail DB that utils.postfix.ContactIndexGenerator reads, with only
-- the columns it reads.
CREATE TABLE ab_book (bid int, owner varchar(255));
CREATE TABLE ab_group (gid int, bid int, groupname varchar(255));
CREATE TABLE ab_group_person (gid int, pid int);
CREATE TABLE ab_person (pid int, bid int, fname varchar(255), mail varchar(255));
