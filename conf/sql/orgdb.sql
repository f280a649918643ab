-- The org database's domain table that utils.OrgDBUtil reads (through the stand-in
-- oracle.jdbc.OracleDriver), with only the columns it reads. A domain counts for its organization
-- when status is 0 and domain_id equals ref_id.
CREATE TABLE t_domain (domain varchar(255), org_id bigint, status int, domain_id bigint, ref_id bigint);
-- the example source store's domain, in its organization (examples/source/example.com/domain.json orgId)
INSERT INTO t_domain (domain, org_id, status, domain_id, ref_id) VALUES ('example.com', 21, 0, 1, 1);
-- the second example domain (examples/source/example.org), an organization of its own
INSERT INTO t_domain (domain, org_id, status, domain_id, ref_id) VALUES ('example.org', 22, 0, 2, 2);
