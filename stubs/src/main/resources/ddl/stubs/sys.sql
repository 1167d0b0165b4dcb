-- Other modules' tables on the sys route, with only the columns that the app's SQL names.
CREATE TABLE t_bastax_taxorg (fid BIGINT, forgid BIGINT);
CREATE TABLE t_bastax_taxorg_entity (fid BIGINT, fistaxpayer VARCHAR(10), fstatus VARCHAR(10));
