-- Rows added to sales.orders after the first append run, whose watermark is 2024-01-01
INSERT INTO sales.orders VALUES
  (104, 3, 42.0, TIMESTAMP '2025-02-10 11:00:00'),
  (105, 2, 7.25, TIMESTAMP '2025-03-05 14:20:00'),
  -- dated before that watermark, so an append run leaves it out
  (106, 3, 1.0, TIMESTAMP '2022-12-31 23:00:00');
