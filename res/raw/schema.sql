CREATE TABLE IF NOT EXISTS disk_backup (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid TEXT,
    packageName TEXT,
    versionCode INTEGER,
    backupDate TEXT,
    status INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS disk_retore (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid TEXT,
    jobkey TEXT,
    status INTEGER DEFAULT 0,
    appName TEXT,
    packageName TEXT,
    time INTEGER,
    path TEXT
);
