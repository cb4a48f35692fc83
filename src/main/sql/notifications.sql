-- The queue the app reads and answers through the server's api/mysql.php.
-- Status: 0 queued, 5 answered (Resposta holds the plate), 9 released.
CREATE TABLE IF NOT EXISTS notifications (
    Id INT AUTO_INCREMENT PRIMARY KEY,
    UID VARCHAR(64) NOT NULL,
    Status INT NOT NULL DEFAULT 0,
    Imagem1 LONGTEXT,
    Imagem2 LONGTEXT,
    Resposta VARCHAR(20)
);
