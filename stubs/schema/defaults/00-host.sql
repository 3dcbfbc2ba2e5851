-- Stand-in for the host server's default rows: applied only when the database is created, after every schema file.
INSERT INTO MetaTable VALUES ('InstanceData', 'InstanceData', 0, -1) ON CONFLICT DO NOTHING;
-- The probe's setting names, none modified locally yet (EESettingsSyncUtil flags them).
INSERT INTO ProbeSettingsStatus SELECT s, false FROM (VALUES ('MailServerSettings'), ('SMSServerSettings'), ('ProxyServerSettings'),
    ('Rebranding'), ('OAuthProvider'), ('DBMaintenance'), ('GraphDisplaySettings'), ('DiscoverySettings'), ('MonitoringIntervals'),
    ('DeviceDownSettings'), ('InterfaceSeveritySettings')) AS v(s) ON CONFLICT DO NOTHING;
