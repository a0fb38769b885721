-- Sample Hive tables, as the platform would have left them before a cache job
CREATE DATABASE IF NOT EXISTS sales;

DROP TABLE IF EXISTS sales.customers;
CREATE TABLE sales.customers (id INT, name STRING, city STRING, ziw_target_start_timestamp TIMESTAMP) STORED AS PARQUET;
INSERT INTO sales.customers VALUES
  (1, 'Ada', 'London', TIMESTAMP '2023-03-01 10:00:00'),
  (2, 'Grace', 'New York', TIMESTAMP '2023-04-12 08:30:00'),
  (3, 'Alan', 'London', TIMESTAMP '2023-05-20 17:45:00');

DROP TABLE IF EXISTS sales.orders;
CREATE TABLE sales.orders (order_id INT, customer_id INT, amount DOUBLE, ziw_target_start_timestamp TIMESTAMP) STORED AS PARQUET;
INSERT INTO sales.orders VALUES
  (101, 1, 25.5, TIMESTAMP '2023-06-01 09:00:00'),
  (102, 2, 99.0, TIMESTAMP '2023-06-02 12:15:00'),
  (103, 1, 10.0, TIMESTAMP '2023-07-15 16:40:00');
