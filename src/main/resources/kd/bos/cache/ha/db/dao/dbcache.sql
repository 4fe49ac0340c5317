-- One row per entry: a plain value (ffield and fpos null), a map field (ffield) or a list element (fpos).
-- fexpire is the expiry in epoch milliseconds, 0 for never.
CREATE TABLE IF NOT EXISTS t_bos_dbcache (
    fregion VARCHAR(255),
    fkey TEXT NOT NULL,
    ffield TEXT,
    fpos INT,
    fvalue TEXT,
    fexpire BIGINT NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_bos_dbcache ON t_bos_dbcache (fregion, fkey);
