-- Stand-in for the host server's default rows: applied only when the database is created, after every schema file.
INSERT INTO MetaTable VALUES ('InstanceData', 'InstanceData', 0, -1) ON CONFLICT DO NOTHING;
