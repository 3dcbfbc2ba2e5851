-- Default rows of the add-on's own tables: applied only when the database is created, after every schema file.
-- The centralized-configuration modules, each with its manager class; sync is off until switched on.
INSERT INTO CentralizedConfiguration (MODULE, CONFIGURATIONNAME, HANDLER, ISSYNCENABLED, ISPROBEMODIFIED, HIDEBANNER)
SELECT 'SETTINGS', c, 'com.me.opmanager.itomee.cc.SettingsCCImpl', false, false, false FROM (VALUES ('DBMaintenance'),
    ('GraphDisplaySettings'), ('DiscoverySettings'), ('MailServerSettings'), ('SMSServerSettings'), ('Rebranding'),
    ('OAuthProvider'), ('ProxyServerSettings'), ('DeviceDownSettings'), ('InterfaceSeveritySettings')) AS v(c)
UNION ALL SELECT 'CONFIGURATIONS', 'MonitoringIntervals', 'com.me.opmanager.itomee.cc.ConfigurationCCImpl', false, false, false
UNION ALL SELECT 'CREDENTIALS', 'CREDENTIALS', 'com.me.opmanager.itomee.cc.CredentialCCMImpl', false, false, false
UNION ALL SELECT 'RULEENGINE', 'RULEENGINE', 'com.me.opmanager.itomee.cc.RuleEngineCCImpl', false, false, false
UNION ALL SELECT 'GROUPS', 'GROUPS', 'com.me.opmanager.itomee.cc.GroupsCCMImpl', false, false, false
ON CONFLICT DO NOTHING;
