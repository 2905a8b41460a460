CREATE TABLE bookTopics (pk INTEGER PRIMARY KEY, title TEXT, description TEXT, url TEXT);
INSERT INTO bookTopics VALUES (1, 'Heart failure', 'Diuretics, ACE inhibitors, beta blockers', 'html/ch1.html');
INSERT INTO bookTopics VALUES (2, 'Atrial fibrillation', 'Rate control and anticoagulation', 'html/ch2.html');
