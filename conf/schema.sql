CREATE TABLE IF NOT EXISTS usr (id INT PRIMARY KEY, name VARCHAR(50));
MERGE INTO usr VALUES (1, 'anna'), (2, 'bert'), (3, 'carl');
CREATE TABLE IF NOT EXISTS products (prod VARCHAR(20) PRIMARY KEY);
MERGE INTO products VALUES ('p1'), ('p2'), ('p3');
