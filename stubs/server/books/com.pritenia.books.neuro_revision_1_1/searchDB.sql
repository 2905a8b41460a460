CREATE TABLE bookTopics (pk INTEGER PRIMARY KEY, title TEXT, description TEXT, url TEXT);
INSERT INTO bookTopics VALUES (1, 'Stroke', 'Time is brain', 'index.html');
