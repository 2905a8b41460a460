CREATE TABLE bookTopics (pk INTEGER PRIMARY KEY, title TEXT, description TEXT, url TEXT);
INSERT INTO bookTopics VALUES (1, 'Asthma', 'Inhaled corticosteroids and bronchodilators', 'html/ch1.html');
INSERT INTO bookTopics VALUES (2, 'Pneumonia', 'Antibiotics', 'html/ch2.html');
