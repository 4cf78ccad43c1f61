-- Stand-in for the billing server's database tables that the stand-ins in stubs/ read and write
-- (contracts, one-time passwords, web logon log). Loaded into the test database by .ci/run.
CREATE TABLE IF NOT EXISTS contract (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(150) NOT NULL UNIQUE,
    pswd VARCHAR(64) NOT NULL DEFAULT '',
    status INT NOT NULL DEFAULT 0,
    date2 DATE NULL,
    -- 0: independent contract, -1: super contract, > 0: id of the super contract of a sub contract
    super_id INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS contract_password_once (
    token VARCHAR(64) NOT NULL PRIMARY KEY,
    title VARCHAR(150) NOT NULL
);
CREATE TABLE IF NOT EXISTS contract_logon_log (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    dt DATETIME NOT NULL,
    ip VARCHAR(50),
    session_id VARCHAR(100),
    auth_type VARCHAR(5),
    ok TINYINT NOT NULL
);
CREATE TABLE IF NOT EXISTS contract_logon_last (
    cid INT NOT NULL PRIMARY KEY,
    dt DATETIME NOT NULL,
    ip VARCHAR(50),
    errors INT NOT NULL DEFAULT 0
);
