INSERT INTO Account VALUES (1, 'MSP', TRUE), (2, 'Acme', FALSE), (3, 'Globex', FALSE);
INSERT INTO SiteDefinition VALUES (10, 'Acme HQ', 2), (11, 'Acme Lab', 2), (20, 'Globex Main', 3);
INSERT INTO QueueDefinition VALUES (100, 'Acme Desk', 10), (101, 'Lab Desk', 11), (200, 'Globex Desk', 20);
INSERT INTO SDUser VALUES (1, 'Ada', 1, NULL, TRUE, FALSE), (2, 'Tom', 1, NULL, TRUE, FALSE), (3, 'Rita', 2, 10, FALSE, FALSE), (4, 'Gus', 3, 20, FALSE, FALSE);
INSERT INTO UserRole VALUES (1, 'SDAdmin');
INSERT INTO TechnicianSite VALUES (2, 10);
INSERT INTO ServiceTemplate VALUES (1, 'Common Incident', 'request', NULL), (2, 'Acme Laptop', 'request', 2), (3, 'Globex Badge', 'request', 3);
