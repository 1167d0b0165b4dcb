-- Other modules' tables on the taxc route, with only the columns that the app's SQL names.
CREATE TABLE t_tctb_tax_main (fid BIGINT, forgid BIGINT, fbillstatus VARCHAR(10));
CREATE TABLE t_tctb_categoryinfo (fid BIGINT, ftaxtype VARCHAR(50), fenable VARCHAR(10));
