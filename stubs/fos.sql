-- Stands in for the host framework's FOS pair.
CREATE TABLE IF NOT EXISTS FOSNodeDetails (IP VARCHAR PRIMARY KEY, BUILDNUMBER BIGINT);
MERGE INTO FOSNodeDetails VALUES ('127.0.0.1', 1), ('127.0.0.2', 1);
